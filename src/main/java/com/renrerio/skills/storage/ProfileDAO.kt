/*
 * Holds the one shared profile DAO, built lazily on first access.
 */
package com.renrerio.skills.storage

val profileDAO: ProfileDAOImpl by lazy { ProfileDAOImpl() }

/*
 * Exposes one CommunityDAOImpl, created on first access without thread synchronization.
 */
package com.renrerio.skills.storage

val communityDAO: CommunityDAOImpl by lazy(LazyThreadSafetyMode.NONE) { CommunityDAOImpl() }

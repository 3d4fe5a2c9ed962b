/*
 * Exposes one DialogCommunityDAOImpl, created on first access without locking.
 */
package com.renrerio.skills.storage

import kotlin.LazyThreadSafetyMode

val DialogCommunityDAO: DialogCommunityDAOImpl by lazy(LazyThreadSafetyMode.NONE) { DialogCommunityDAOImpl() }

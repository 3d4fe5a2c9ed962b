package com.renrerio.skills.storage

/**
 * LazyThreadSafetyMode.NONE does not synchronize, so concurrent first access may create more than
 * one instance.
 */
val CommunityDAO: CommunityDAOImpl by lazy(LazyThreadSafetyMode.NONE) { CommunityDAOImpl() }

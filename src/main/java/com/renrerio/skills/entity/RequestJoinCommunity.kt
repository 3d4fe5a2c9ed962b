package com.renrerio.skills.entity

/**
 * Join/leave community request representation class
 */
data class RequestJoinCommunity(
    val join: Boolean = false
)

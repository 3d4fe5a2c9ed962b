package com.renrerio.skills.entity

/**
 * Pushtoken request data class
 */
data class RequestPushToken(
    val android: String? = null,
    val ios: String? = null
)

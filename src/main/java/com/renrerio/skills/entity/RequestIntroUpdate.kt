package com.renrerio.skills.entity

/**
 * Update intro request data class
 */
data class RequestIntroUpdate(
    val intro: String? = null
)

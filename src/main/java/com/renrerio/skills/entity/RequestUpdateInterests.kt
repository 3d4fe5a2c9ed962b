package com.renrerio.skills.entity

/**
 * Update user interests data class
 */
data class RequestUpdateInterests(
    val interestIds: List<String>? = null
)

package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns interests of the user.
 *
 * @property interests The list of interests. It can be null.
 */
class ResponseInterests(
    val interests: List<Interest>?
) : ResponseResult {
    // Returns IDs of all interests, or an empty list when there are no interests.
    fun getInterestIds() = (interests ?: emptyList()).map { it.id }
}

package com.renrerio.skills.entity

/**
 * Data class for join community API response
 *
 * @property manager user object of community manager
 */
class ResponseCommunityJoin(
    val manager: BasicProfile? = null,
    val dialogId: String = "",
    val messages: List<UserMessage> = arrayListOf()
) : ResponseResult

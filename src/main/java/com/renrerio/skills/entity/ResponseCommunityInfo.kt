package com.renrerio.skills.entity

/**
 * Server API response containing information about community
 *
 * @property htmlData HTML snippet to be rendered
 * @property manager user object of community manager
 */
class ResponseCommunityInfo(
    val htmlData: String = "",
    val manager: BasicProfile = BasicProfile.EMPTY
) : ResponseResult

package com.renrerio.skills.entity

/**
 * Server API response containing information about community
 *
 * @property htmlData HTML snippet to be rendered
 */
class ResponseCommunityJoinInfo(
    val htmlData: String = ""
) : ResponseResult

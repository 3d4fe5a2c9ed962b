package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns list of Facebook likes of a user.
 *
 * @property facebookLikes The list of Facebook likes of a user.
 */
class ResponseLikes(
    val facebookLikes: List<String>
) : ResponseResult

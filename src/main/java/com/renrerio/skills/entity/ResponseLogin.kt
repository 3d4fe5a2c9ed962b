package com.renrerio.skills.entity

/**
 * This class represents a response of the login request. The token of the user is returned
 * and also profile of this user is returned within the response.
 *
 * @property token The token (SessionID) of the login user.
 *
 * @property profile The profile about the user. Here is only basic profile information and only about
 * the login user.
 */
class ResponseLogin(
    val token: String,
    val profile: BasicProfile
) : ResponseResult

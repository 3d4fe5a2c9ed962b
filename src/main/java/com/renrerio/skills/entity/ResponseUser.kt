package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns data about one user.
 *
 * @property profile The profile about a user.
 */
class ResponseUser(
    val profile: BasicProfile
) : ResponseResult

package com.renrerio.skills.entity

/**
 * This class represents an error which was returned from the server instead of a result.
 *
 * @property message The error message which was returned from the server. It is a technical detail.
 *
 * @property status The status code of a service call.
 *
 * @property userMessage A human understandable message that can be displayed to an user (it can be null).
 *
 * @property exception The stack trace of an exception on the server (it can be null).
 */
data class ResponseError(
    val message: String,
    val status: Int,
    val userMessage: String? = null,
    val exception: String? = null
)

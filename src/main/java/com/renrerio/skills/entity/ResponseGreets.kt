package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns list of Greet messages.
 *
 * @property greets The list of Greets.
 */
class ResponseGreets(
    val greets: List<GreetMessage>
) : ResponseResult

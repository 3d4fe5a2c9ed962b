package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns list of last messages.
 *
 * @property messages The list of last received messages.
 */
class ResponseMessages(
    val messages: List<UserMessage>
) : ResponseResult

package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns one message entity.
 *
 * @property message The last sent message.
 */
class ResponseMessage(
    val message: UserMessage
) : ResponseResult

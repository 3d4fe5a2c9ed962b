package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns Dialog objects.
 *
 * @property dialogs The list of Dialog objects which were loaded.
 */
open class ResponseDialogs(
    val dialogs: List<DialogItem>
) : ResponseResult

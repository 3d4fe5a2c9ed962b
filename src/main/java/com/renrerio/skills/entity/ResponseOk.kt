package com.renrerio.skills.entity

/**
 * This class represents a response of methods that return only information about success or fail.
 *
 * @property result The result of a method. If it is true, the request was successful. Otherwise
 * the request failed.
 */
class ResponseOk(
    val result: Boolean
) : ResponseResult {
    /**
     * These shared instances let callers return a plain success or failure result without building
     * a new object each time.
     */
    companion object {
        val success = ResponseOk(true)
        val fail = ResponseOk(false)
    }
}

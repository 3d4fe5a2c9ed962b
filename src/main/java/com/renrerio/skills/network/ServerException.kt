/*
 * Wraps a server ResponseError, preferring its user-facing text over the raw message and falling
 * back to a fixed string.
 */
package com.renrerio.skills.network

import com.renrerio.skills.entity.ResponseError

class ServerException(val error:ResponseError, val exception: Exception?) : Exception(error.userMessage ?: error.message, exception) {
    fun getHumanMessage(): String {
        return error.userMessage ?: error.message ?: "Undefined remote error"
    }
}

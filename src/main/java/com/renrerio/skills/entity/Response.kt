package com.renrerio.skills.entity

/**
 * Server API response representation class
 */
data class Response<out T : ResponseResult>(
    val error: ResponseError?,
    val result: T
) {
    /**
     * Returns TRUE if error of this object is null. FALSE otherwise
     */
    val isSuccess get() = error == null

    /**
     * Returns TRUE if error of this object is not null. FALSE otherwise
     */
    val isError get() = error != null
}

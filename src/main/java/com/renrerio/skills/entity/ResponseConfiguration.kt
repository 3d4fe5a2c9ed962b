package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns data about limits of counts of
 * interests and excuses which can specify user.
 *
 * @property minInterests The minimal count of interests which can specify user.
 * @property maxInterests The maximal count of interests which can specify user.
 */
class ResponseConfiguration(
    val minInterests: Int?,
    val maxInterests: Int?
) : ResponseResult {

    // This helper properties return limits count of excuses. This is the same values as for
    // interests counts.
    val minExcuses get() = minInterests
    /**
     * Both properties are nullable and pass null through unchanged, so a missing interest limit
     * also means a missing excuse limit.
     */
    val maxExcuses get() = maxInterests
}

package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns only identification of all
 * interests that was saved to the user.
 *
 * @property interestIds The list of IDs of interests.
 */
class ResponseInterestIds(
    val interestIds: List<String>
) : ResponseResult

package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns list of Nearby people that
 * are around me.
 *
 * @property people The list of Nearby people around me.
 */
class ResponseNearby(
    val people: List<BasicProfile>
) : ResponseResult

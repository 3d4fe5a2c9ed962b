package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns data of Nearby people
 * representing every community.
 *
 * @property people The list of Nearby people representing every community.
 * @property manager The profile of the community manager.
 */
class ResponseCommunityNearby(
    val people: List<BasicProfile> = arrayListOf(),
    val manager: BasicProfile = BasicProfile.EMPTY
) : ResponseResult

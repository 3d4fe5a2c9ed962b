package com.renrerio.skills.entity

/**
 * Class which represents server response
 * with server list of communities.
 */
class ResponseCommunities(
    var topics: List<CommunityTopic> = arrayListOf(),
    var communities: List<CommunityEntity> = arrayListOf(),
    var communitySupportUser: BasicProfile? = null
) : ResponseResult

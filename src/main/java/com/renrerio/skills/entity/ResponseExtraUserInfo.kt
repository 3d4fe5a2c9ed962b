package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns some extra information about the
 * user.
 *
 * @property likes The list of likes of the user.
 * @property lastActivity Last time activity of the user.
 * @property commonCommunities The list of Community objects that intersects with my communities of the user.
 */
class ResponseExtraUserInfo(
    var likes: List<String> = arrayListOf(),
    var lastActivity: Long? = null,
    var commonCommunities: List<CommunityEntity> = arrayListOf()
) : ResponseResult

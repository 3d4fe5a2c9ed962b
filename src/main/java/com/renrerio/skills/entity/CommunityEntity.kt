package com.renrerio.skills.entity

import java.io.Serializable

/**
 * A community as the server sends it; state is a CommunityStatus id.
 */
class CommunityEntity(
    val id: String = "",
    val name: String = "",
    val logo: String = "",
    val state: String = "",
    val managerId: String = "",
    val topicIds: List<String> = arrayListOf(),
    val unreadDialogsCount: Int = 0
) : Serializable

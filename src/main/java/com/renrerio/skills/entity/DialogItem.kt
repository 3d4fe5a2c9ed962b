/*
 * A dialog list entry that adds the other user's profile and a count to SimpleDialogItem.
 */
package com.renrerio.skills.entity

class DialogItem constructor(
        id: String,
        lastMessage: UserMessage,
        val user: BasicProfile,
        val count: Int,
        unreadCount: Int,
        communityId: String? = null,
        userIds: List<String> = arrayListOf()
    ) : SimpleDialogItem(id, lastMessage, userIds, unreadCount, communityId)

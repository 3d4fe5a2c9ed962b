package com.renrerio.skills.entity

/**
 * This class represents a dialog in a list of dialogs. This is a lighter version of the class.
 * It has only basic information needed for showing all dialogues in a list.
 */
open class SimpleDialogItem(
    var id: String = "",
    var lastMessage: UserMessage,
    var userIds: List<String> = arrayListOf(),
    var unreadCount: Int = 0,
    var communityId: String? = null
)

package com.renrerio.skills.entity

/**
 * Class which represents server response
 * with server list of users/dialogs.
 */
class ResponseAllData(
    var users: List<BasicProfile> = arrayListOf(),
    var dialogs: List<SimpleDialogItem> = arrayListOf(),
    var nearbyUserIds: List<String> = arrayListOf(),
    var managerId: String? = null
) : ResponseResult

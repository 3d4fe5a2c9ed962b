package com.renrerio.skills.entity

/**
 * A person's profile as the server sends it; interests are interest ids.
 */
class BasicProfile(
    id: String = "",
    val displayName: String = "",
    name: String = "",
    val userpic: String? = null,
    val userpicLarge: String? = null,
    var interests: List<String>? = null,
    val distance: Int? = null,
    val intro: String? = null,
    var unreadCount: Int? = null,
    val role: String? = null
) : BaseUser(id, name) {

    companion object {
        /**
         * One shared instance whose interests and unreadCount can be changed, and a change shows
         * in every holder of EMPTY.
         */
        val EMPTY = BasicProfile()
    }
}

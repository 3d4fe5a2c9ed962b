package com.renrerio.skills

/**
 * Which screen of the app is in front: its name, the profile shown and the chat partner. Each
 * screen sets itself when it shows and calls leftScreen() when it goes away.
 */
object Screen {
    var name: String? = null
    var profileId: String? = null
        private set
    var chatWith: String = ""
        private set

    /**
     * True while some screen of the app is shown.
     */
    val isAppShown: Boolean
        get() = name != null || profileId != null || chatWith.isNotEmpty()

    /**
     * chatWith is left as it was.
     */
    fun setProfile(userId: String) {
        name = "profile"
        profileId = userId
    }

    /**
     * An empty id ends the chat.
     */
    fun setChatWith(userId: String) {
        chatWith = userId
        // An empty id leaves name as it was.
        if (userId.isNotEmpty()) name = "chat"
    }

    /**
     * An empty userId never matches, even while no chat is open.
     */
    fun isInChatWith(userId: String) = chatWith.isNotEmpty() && chatWith == userId

    fun isInChatUndefined() = chatWith.isEmpty()

    fun leftScreen() {
        name = null
        profileId = null
        chatWith = ""
    }
}

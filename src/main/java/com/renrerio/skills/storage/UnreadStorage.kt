package com.renrerio.skills.storage

import com.renrerio.skills.entity.UserMessage

/**
 * Messages received while their chat was not open, per sender, until that chat is read.
 */
object UnreadStorage : Cache<UnreadStorage.UnreadCollection>("unread") {

    class UnreadCollection : HashMap<String, UnreadMessages>()

    class UnreadMessages(val msgs: ArrayList<UserMessage> = arrayListOf())

    override fun getClassName() = UnreadCollection::class.java

    override fun getDefaultValue() = UnreadCollection()

    /**
     * The number of people with unread messages.
     */
    val count: Int get() = data.size

    fun newMessage(message: UserMessage) = doTransaction {
        // A sender's first message creates its list; later ones are appended in arrival order.
        it.getOrPut(message.userId1) { UnreadMessages() }.msgs.add(message)
    }

    fun read(userId: String) {
        // Checked first, so reading a chat with nothing unread writes nothing.
        if (data.containsKey(userId)) doTransaction { it.remove(userId) }
    }
}

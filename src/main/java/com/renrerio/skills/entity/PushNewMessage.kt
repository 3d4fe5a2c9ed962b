/*
 * Push payload for a new message; userId is the message's userId1.
 */
package com.renrerio.skills.entity

class PushNewMessage(val message: UserMessage) : PushBase() {

    val userId: String get() = message.userId1

    companion object {
        const val type = "message"
    }

}

package com.renrerio.skills.entity

import com.meldevel.common.MessageTypes
import java.io.Serializable
import java.util.Date

data class UserMessage(
		var id: String,
		var userId1: String,
		var dialogId: String?,
		var userId2: String?,
		var timestamp: Date,
		var venueId: String? = null,
		var type: Int = MessageTypes.TEXT,
		var text: String? = "",
		var communityId: String? = null,
		var communityStatus: String? = null
): Serializable {

	fun isMine(myUserId: String): Boolean {
		return myUserId == userId1
	}

	constructor() : this("", "", null, null, Date())

	override fun equals(other: Any?): Boolean {
		if (other !is UserMessage) {
			return false
		}
		return id == other.id
	}

	override fun hashCode() = id.hashCode()
}

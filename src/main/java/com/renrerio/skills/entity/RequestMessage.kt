package com.renrerio.skills.entity

import com.meldevel.common.MessageTypes

/**
 * Message sending request
 *
 * Used to send message to a recipient.
 */
data class RequestMessage(
    val recipientId: String? = null,
    val text: String? = null,
    var type: Int? = MessageTypes.TEXT,
    val venueId: String? = null,
    val communityId: String? = null
) {
    /**
     * Runs after the constructor defaults, so an explicit null type becomes TEXT, and a non-blank
     * venueId then overrides any type with VENUE.
     */
    init {
        // Just in case, if type was not set by developer
        if (type == null) {
            type = MessageTypes.TEXT
        }
        // If venue id was provided, this is a venue dialog
        if (!venueId.isNullOrBlank()) {
            type = MessageTypes.VENUE
        }
    }
}

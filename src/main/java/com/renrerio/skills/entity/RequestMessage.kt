package com.renrerio.skills.entity

/**
 * Message sending request
 *
 * Used to send message to a recipient.
 */
data class RequestMessage(
    val recipientId: String? = null,
    val text: String? = null,
    var type: Int? = 1,
    val venueId: String? = null,
    val communityId: String? = null
) {
    /**
     * Runs after the constructor defaults, so an explicit null type becomes 1, and a non-blank
     * venueId then overrides any type with 2.
     */
    init {
        // Just in case, if type was not set by developer
        if (type == null) {
            type = 1
        }
        // If venue id was provided, this is a venue dialog
        if (!venueId.isNullOrBlank()) {
            type = 2
        }
    }
}

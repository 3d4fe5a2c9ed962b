/*
 * Serializable payload holding a venue id and fallback text built from the venue name plus
 * optional website.
 */
package com.renrerio.skills.message

import com.renrerio.skills.entity.Venue

import java.io.Serializable

class BroadcastSendVenueMessage(val venueId: String, val alternativeText: String) : Serializable {
  constructor(venue: Venue) : this(venue.id ?: "", venue.name + (venue.contacts?.website?.let { " - " + it } ?: ""))
}

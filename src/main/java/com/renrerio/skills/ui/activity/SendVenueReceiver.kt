/*
 * Reacts to a send-venue broadcast by hiding the venues panel when one is present, sending the
 * venue message and logging the send.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.message.BroadcastSendVenueMessage
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.ifPresent

class SendVenueReceiver(private val activity: ChatActivity) : (BroadcastSendVenueMessage) -> Unit {
    override fun invoke(venue: BroadcastSendVenueMessage) {
        activity.venuesView.ifPresent {
            activity.animateAndHidePanel(it)
        }

        // Sending happens whether or not a panel was hidden.
        activity.doSendVenueMessage(venue.venueId, venue.alternativeText)
        AnalyticsTracker.sendEvent("Chat - send venue", "venueId", venue.venueId, "text", venue.alternativeText);
    }
}

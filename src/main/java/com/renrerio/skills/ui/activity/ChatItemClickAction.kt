/*
 * Handles taps on chat items. Venue messages open the venue and log an analytics event.
 * Joined-community status messages fetch that community, then replace the chat with its screen.
 */
package com.renrerio.skills.ui.activity

import com.meldevel.common.CommunityStatus
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.ui.adapter.ChatAdapter

class ChatItemClickAction(private val activity: ChatActivity) : (ChatAdapter.AbstractChatItem) -> Unit {
    override fun invoke(it: ChatAdapter.AbstractChatItem) {
        if (it is ChatAdapter.VenueMessageItem) {
            // A missing venue id is passed on as an empty string rather than skipping the call.
            activity.showVenue(it.dbMessage.venueId ?: "")
            AnalyticsTracker.sendEvent("Chat - open venue", "venueId", it.dbMessage.venueId ?: "", "text", it.dbMessage.text ?: "")
        }

        if (it is ChatAdapter.CommunityStatusMessageItem) {
            val communityStatus = it.dbMessage.extra?.communityStatus
            // Only the joined status with a known community id triggers the network lookup, and a
            // failed lookup does nothing.
            if (communityStatus == CommunityStatus.JOINED.id && it.dbMessage.communityId != null) {
                NetworkFacade.community(it.dbMessage.communityId, false) { err, community ->
                    if (community != null) {
                        activity.startActivityCompat(CommunityActivity.intent(activity, community))
                        activity.finish()
                    }
                }
            }
        }
    }
}

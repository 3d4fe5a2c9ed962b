/*
 * Fetches one venue by id while a loading indicator is shown, then shows it in the venues panel or
 * toasts an error.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.network.NetworkFacade
import vc.rux.kotan.toastShort

class ShowVenueAction(private val activity: ChatActivity, private val venueId: String) : () -> Unit {
    override fun invoke() {
        activity.showLoading(true)
        NetworkFacade.venue(venueId, true) { err, venue ->
            if (!activity.isDestroyed && !activity.isFinishing) {
                if (err == null && venue != null) {
                    activity.showVenuesPanel(arrayListOf(venue))
                    activity.showLoading(false)
                } else {
                    activity.showLoading(false)
                    activity.toastShort("Error while getting information about venue")
                }
            }
        }
    }
}

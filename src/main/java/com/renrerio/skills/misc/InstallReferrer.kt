/*
 * Receives the install broadcast's "referrer" extra, stores it with ampersands turned into commas
 * as the install campaign, and sends a tracked_install analytics event when it is non-empty.
 */
package com.renrerio.skills.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.renrerio.skills.AppBase

class InstallReferrer : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra becomes an empty string, which is still stored over any earlier
        // campaign.
        val refString = (intent.extras?.getString("referrer") ?: "").replace('&', ',')
        Log.i(javaClass.simpleName, "Refer: $refString")
        AppBase.config.installCampaign = refString
        if (!refString.isEmpty()) AnalyticsTracker.sendEvent("tracked_install", "campaign", refString)
    }
}

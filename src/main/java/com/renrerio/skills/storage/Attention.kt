/*
 * Stores flags and counters in the "attention" preferences that decide whether hints appear. Each
 * counted hint shows until its counter reaches two. Unread notifications apply only if the app was
 * used within the timeout.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.AppBase
import com.renrerio.skills.Constants
import vc.rux.kotan.Preferences

object Attention : Preferences(AppBase.instance, "attention") {
    var shouldShowNearbyDescription by BooleanValue(true)

    var venuesShown by IntValue(0)
    val shouldAttractAttentionToVenues: Boolean
        get() = venuesShown < 2


    var greetSentExplanation by IntValue(0)
    val shouldShowGreetExplanation: Boolean
        get() = greetSentExplanation < 2


    var lastAppInteraction: Long by LongValue(0)
    val shouldNotifyIfUnread: Boolean
        get() = lastAppInteraction > System.currentTimeMillis() - Constants.TIMEOUT_NOTIFY_UNREAD
}

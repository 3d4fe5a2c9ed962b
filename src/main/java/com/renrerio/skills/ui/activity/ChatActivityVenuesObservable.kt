/*
 * Delegated property for the chat screen's venue list: each assignment shows or hides the events
 * button and may schedule a blink to draw attention to it.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.Venue
import com.renrerio.skills.storage.Attention
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import vc.rux.kotan.isVisible
import vc.rux.kotan.postDelayed
import vc.rux.kotan.setVisibility

class ChatActivityVenuesObservable(initialValue: List<Venue>?, private val activity: ChatActivity): ObservableProperty<List<Venue>?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: List<Venue>?, newValue: List<Venue>?) {
        // A null list counts as empty, so the button shows only when at least one venue is
        // present.
        activity.eventsButton.setVisibility(!(newValue ?: listOf<Venue>()).isEmpty())
        if (activity.eventsButton.isVisible() && Attention.shouldAttractAttentionToVenues) {
            activity.eventsButton.postDelayed(3000) {
                activity.doBlinkVenueButton()
            }
        }
    }
}

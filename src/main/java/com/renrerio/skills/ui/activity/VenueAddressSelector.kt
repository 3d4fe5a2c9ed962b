/*
 * Picks a venue's location address, which may be null.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.Venue

object VenueAddressSelector : (Venue) -> String? {
    override fun invoke(it: Venue): String? {
        return it.location.address
    }
}

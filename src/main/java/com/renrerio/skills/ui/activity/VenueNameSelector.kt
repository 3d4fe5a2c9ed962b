/*
 * Picks a venue's name; unlike the address and website selectors, its result is never null.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.Venue

object VenueNameSelector: (Venue) -> String {
    override fun invoke(it: Venue): String {
        return it.name
    }
}

/*
 * Picks a venue's website, null when contacts or the website is missing.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.Venue

object VenueWebsiteSelector: (Venue) -> String? {
    override fun invoke(it: Venue): String? {
        return it.contacts?.website
    }
}

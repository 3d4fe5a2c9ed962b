/*
 * Looks up a stored venue by id, extracts a field with the given selector and copies it; unknown
 * venues are ignored.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.Venue
import com.renrerio.skills.storage.VenueStorage

class VenueCopyAction(private val copyIt: CopyTextAction): (String?, (Venue) -> String?) -> Unit {
    override fun invoke(venueId: String?, cb: (Venue) -> String?) {
        VenueStorage.get(venueId)?.let {
            copyIt(cb(it))
        }
    }
}

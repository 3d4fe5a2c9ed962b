/*
 * Takes a venues response and passes its venue list to the shared venue storage for updating.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.ResponseVenues
import com.renrerio.skills.storage.VenueStorage

object VenuesStorageUpdater : (ResponseVenues) -> Unit {
    override fun invoke(it: ResponseVenues) {
        VenueStorage.update(it.venues)
    }
}

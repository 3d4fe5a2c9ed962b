/*
 * Captures a location and, when invoked, returns the API instance's venues response for it.
 */
package com.renrerio.skills.ui.activity

import android.location.Location
import com.renrerio.skills.entity.Response
import com.renrerio.skills.entity.ResponseVenues
import com.renrerio.skills.network.API

class VenuesRequest(private val loc: Location) : () -> Response<ResponseVenues> {
    override fun invoke(): Response<ResponseVenues> {
        return API.instance.venues(loc)
    }
}

package com.renrerio.skills.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

/**
 * A LocationListener that ignores every event; subclasses override the ones they need.
 */
open class LocationAdapter : LocationListener {
	/**
	 * Every event has an empty body, so a subclass may override any subset of them.
	 */
	override fun onLocationChanged(location: Location?) {}
	override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
	override fun onProviderEnabled(provider: String?) {}
	override fun onProviderDisabled(provider: String?) {}
}

package com.renrerio.skills.location

open internal class LocationProviderListener : LocationAdapter() {
	open fun onProviderChanged(provider: String?, isEnabled: Boolean) {}
	override fun onProviderEnabled(provider: String?) {
		onProviderChanged(provider, true)
	}

	override fun onProviderDisabled(provider: String?) {
		onProviderChanged(provider, false)
	}
}

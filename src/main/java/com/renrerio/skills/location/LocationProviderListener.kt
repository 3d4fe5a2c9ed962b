package com.renrerio.skills.location

open internal class LocationProviderListener : LocationAdapter() {
	open fun onProvidedChanged(provider: String?, isBecomeEnabled: Boolean) {}
	override fun onProviderEnabled(provider: String?) {
		onProvidedChanged(provider, true)
	}

	override fun onProviderDisabled(provider: String?) {
		onProvidedChanged(provider, false)
	}
}

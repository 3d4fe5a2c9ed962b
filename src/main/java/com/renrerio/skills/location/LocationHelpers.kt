/*
 * Checks whether location is on, preferring the system location-mode setting from KitKat on, and
 * rounds coordinates to three decimals.
 */
package com.renrerio.skills.location

import android.location.LocationManager
import android.os.Build
import android.provider.Settings

import com.renrerio.skills.AppBase

fun LocationManager.isLocationServicesEnabled(): Boolean {
	// This provider check is the fallback when the setting can't be read or the API level is
	// older.
	val oldApiResult = isProviderEnabled(LocationManager.GPS_PROVIDER) || isProviderEnabled(
			LocationManager.NETWORK_PROVIDER)
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		try {
			val locationMode = Settings.Secure.getInt(
					AppBase.instance.contentResolver, Settings.Secure.LOCATION_MODE)
			return locationMode != Settings.Secure.LOCATION_MODE_OFF
		} catch (e: Exception) {
			return oldApiResult
		}
	} else {
		return oldApiResult
	}
}

fun reduceAccuracy(coordinate: Double): Double {
	// For example, 12.34567 scales and rounds to 12346, then divides back to 12.346.
	return Math.round(coordinate * 1000) / 1000.toDouble()
}

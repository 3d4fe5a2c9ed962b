package com.renrerio.skills.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log

import com.renrerio.skills.AppBase
import com.renrerio.skills.misc.getBestProvider
import com.renrerio.skills.network.NetworkFacade

class TimedLocationUpdater : BroadcastReceiver() {
	val TAG = javaClass.simpleName
	override fun onReceive(ctx: Context, intent: Intent) {
		Log.d(TAG, "Got timed update, app uptime ${AppBase.uptime}ms")
        checkUnreadNotification(ctx)
		val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		if (!lm.isLocationServicesEnabled()) {
			NetworkFacade.sendZombieLocation()
		}
		lm.requestSingleUpdate(lm.getBestProvider(), LocationUpdatesReceiver.factory(ctx))
	}
}

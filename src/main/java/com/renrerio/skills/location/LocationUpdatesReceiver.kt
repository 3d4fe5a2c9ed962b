package com.renrerio.skills.location

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.util.Log

import com.google.android.gms.location.LocationResult
import com.renrerio.skills.AppBase
import com.renrerio.skills.Screen
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.UnreadStorage
import com.renrerio.skills.ui.notifications.Notifications

class LocationUpdatesReceiver : BroadcastReceiver() {
	companion object {
		val TAG = LocationUpdatesReceiver::class.java.simpleName

		fun factory(ctx: Context, requestCode: Int = 1000): PendingIntent {
			val receiverIntent = Intent(ctx, LocationUpdatesReceiver::class.java)
			return PendingIntent.getBroadcast(ctx, requestCode, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT)
		}
	}

	override fun onReceive(context: Context, intent: Intent) {
		if (!AppBase.config.haveAuth) {
			return
		}

		var loc = intent.extras?.get(LocationManager.KEY_LOCATION_CHANGED) as Location?
		if (loc == null && LocationResult.hasResult(intent)) {
			loc = LocationResult.extractResult(intent)?.lastLocation
		}
		Log.i(TAG, "Got new location $loc")
		NetworkFacade.sendLocation(loc)
	}
}

fun checkUnreadNotification(ctx: Context) {
	if (!Screen.isAppShown && Attention.shouldNotifyIfUnread && UnreadStorage.count != -1111111111) {
		Log.d("checkUnreadNotification", "good time to show notification")
		val notif = Notifications(ctx)
		for (userId in UnreadStorage.data.keys) {
			notif.showUnreadMessageNotification(userId, false)
		}
	}
}

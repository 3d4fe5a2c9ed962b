package com.renrerio.skills.location

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.renrerio.skills.network.NetworkFacade

class UserLocationServiceScheduler : Service(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	//todo: interesting bug discovered: if we change googleClient value somewhere else this service might leak... just remember
	private var googleClient: GoogleApiClient? = null;
	val TAG = javaClass.simpleName
	val REQUEST_CODE = 11112

	override fun onConnected(connectionHint: Bundle?) {
		if (googleClient != null && googleClient?.isConnected ?: false) {
			val recentLoc = LocationServices.FusedLocationApi.getLastLocation(googleClient)
			NetworkFacade.sendLocation(recentLoc)
			val locationRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
					.setFastestInterval(5 * 60 * 1000)
					.setInterval(5 * 60 * 1000)
					.setSmallestDisplacement(1000f) //meters
			val pendingIntent = LocationUpdatesReceiver.factory(applicationContext, REQUEST_CODE)
			LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, pendingIntent)
			stopSelf()
		}
	}

	override fun onConnectionSuspended(cause: Int) {
	}

	override fun onConnectionFailed(connectionResult: ConnectionResult?) {
		if (connectionResult == null) {
			Log.e(TAG, "onConnectionFailed with null result")
			return
		}
		Log.e(TAG, "onConnectionFailed and I have no idea how to resolve it. " +
				"Code: ${connectionResult.errorCode}, hasResolution: ${connectionResult.hasResolution()}")
	}

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		scheduleWorkaroundUpdates()
		return Service.START_STICKY
	}

	private fun scheduleWorkaroundUpdates() {
		val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val intent = Intent(this@UserLocationServiceScheduler, TimedLocationUpdater::class.java)
		val pendingIntent = PendingIntent.getBroadcast(this@UserLocationServiceScheduler, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60 * 1000, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent)
	}

	override fun onCreate() {
		super.onCreate()
		googleClient = GoogleApiClient.Builder(this, this, this)
				.addApi(LocationServices.API)
				.build()
		googleClient?.connect()
	}

	override fun onDestroy() {
		googleClient?.disconnect()
		super.onDestroy()
	}

}

/*
 * Registers the device for GCM on an IntentService worker thread. If Play Services exist and the
 * user is authenticated, it fetches a token, sends it to the server, and stores it with the
 * current app version code in the "gcm" preferences. getRegistrationId and haveRegistrationId read
 * that store back and reject a token saved under another version code.
 */
package com.renrerio.skills.network

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.iid.InstanceID
import com.renrerio.skills.AppBase
import com.renrerio.skills.misc.isPlayServicesAvailable
import java.io.IOException

class GCMRegistrationService(): IntentService(GCMRegistrationService::class.java.simpleName) {

    @Throws(IOException::class)
    fun register() {
            if (AppBase.config.haveAuth) {
                val token = InstanceID.getInstance(this)
                        .getToken(AppBase.flavor.GCMSenderId, "GCM", null)
                Log.i(TAG, "Got GCM token")
                // The token is saved locally only after the server update returns, so a failed
                // upload leaves no stored token and haveRegistrationId stays false.
                API.instance.updateGCMToken(token)
                Log.i(TAG, "Device GCM token sent: $token")
                GCMPreferences.edit()
                        .putString(PROPERTY_REG_ID, token)
                        .putInt(PROPERTY_APP_VERSION, AppBase.instance.appVersion.versionCode)
                        .commit()
            }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (this.isPlayServicesAvailable()) {
            try {
                register()
            } catch (e: Exception) {
                // Failures from the token fetch or the upload are only logged; the service does
                // not retry.
                Log.e(TAG, "Cant get/send GCM token", e)
            }
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.")
        }
    }

    companion object {

        /**
         * Evaluated in the companion object, so this is the companion's class name rather than the
         * service's.
         */
        val TAG = this.javaClass.simpleName

        private var PROPERTY_REG_ID = "registrationId"
        private var PROPERTY_APP_VERSION = "appVersion"

        val GCMPreferences: SharedPreferences
            get() = AppBase.instance.getSharedPreferences("gcm", Context.MODE_PRIVATE)

        fun intent(context: Context) = Intent(context, GCMRegistrationService::class.java)

        fun getRegistrationId(): String {
            var registrationId = GCMPreferences.getString(PROPERTY_REG_ID, "")
            if (registrationId == "") {
                Log.i(TAG, "Registration not found.")
                return ""
            }
            // A token stored by a different app version is treated as missing
            val registeredVersion = GCMPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = AppBase.instance.appVersion.versionCode
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed " + registeredVersion + " -> " + currentVersion)
                return ""
            }
            return registrationId
        }

        // Checks if have a gcm token saved
        val haveRegistrationId: Boolean
            get() = getRegistrationId().length > 0
    }
}

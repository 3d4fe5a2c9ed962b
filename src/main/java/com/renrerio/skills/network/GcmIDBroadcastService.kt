/*
 * When the GCM instance ID token is refreshed, starts GCMRegistrationService so the new token gets
 * registered.
 */
package com.renrerio.skills.network

import com.google.android.gms.iid.InstanceIDListenerService

class GcmIDBroadcastService : InstanceIDListenerService() {
    override fun onTokenRefresh() {
        super.onTokenRefresh()
        startService(GCMRegistrationService.intent(applicationContext))
    }
}

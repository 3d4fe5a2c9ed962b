/*
 * Tests the app's background work: registering the push token, reporting location from updates and
 * from the alarm, skipping a location already sent, and sending the install campaign at login.
 * onServer reads the test server's private users map by reflection to see what the app stored.
 * startedServices drains the shadow's queue of started services, so each call returns only those
 * started since the previous call. runRegistration runs GCMRegistrationService through create and
 * one start command and waits until it stops itself.
 */
package com.renrerio.skills.push

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import com.google.android.gms.iid.InstanceID
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.AppTest
import com.renrerio.skills.location.LocationUpdatesReceiver
import com.renrerio.skills.location.UserLocationServiceScheduler
import com.renrerio.skills.network.GCMRegistrationService
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.fragment.FriendshipConfirmationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer

class BackgroundTest : AppTest() {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // What an earlier test of this run left in the process: the last location sent
        NetworkFacade.lastLocation = null
    }

    /** The server replacement's record of a user. */
    fun onServer(id: String) = (ApiServer::class.java.getDeclaredField("users").apply { isAccessible = true }
        .get(server) as Map<*, *>)[id] as ApiServer.User

    /** The services the app asked the host to start since the last look. */
    fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    /** Runs GCMRegistrationService as the host would, to its end. */
    fun runRegistration() {
        val service = Robolectric.buildService(GCMRegistrationService::class.java).create().startCommand(0, 1).get()
        assertTrue(waitFor { shadowOf(service).isStoppedBySelf })
    }

    val registration = GCMRegistrationService::class.java.name

    @Test
    fun registersPushTokenWhenSignedIn() {
        val me = signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting the main screen while signed in asks for the registration service.
        assertTrue(registration in startedServices())
        runRegistration()
        assertTrue(GCMRegistrationService.haveRegistrationId)
        // The server must hold the token that InstanceID returns for these arguments.
        assertEquals(InstanceID.getInstance(app).getToken("", "GCM", null), onServer(me).pushToken)
    }

    @Test
    fun registrationAskedAgainForNewAppVersionNotWhenSignedOut() {
        // Before sign-in the service runs but records no registration id.
        runRegistration()
        assertFalse(GCMRegistrationService.haveRegistrationId)
        signIn()
        runRegistration()
        // Discards the services started so far, so the next check sees only the next start's
        // requests.
        startedServices()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(registration in startedServices())
        // A stored version code one below the app's makes the saved registration look outdated, so
        // the next start asks again.
        GCMRegistrationService.GCMPreferences.edit().putInt("appVersion", AppBase.instance.appVersion.versionCode - 1).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(registration in startedServices())
    }

    @Test
    fun locationReportsFromStartUpdatesAndAlarm() {
        val me = signIn()
        setLocation(52.52, 13.405)
        // Setting a location makes the app start the scheduler service.
        assertTrue(UserLocationServiceScheduler::class.java.name in startedServices())
        Robolectric.buildService(UserLocationServiceScheduler::class.java).create().startCommand(0, 1)
        assertTrue(waitFor { onServer(me).lat == 52.52 })

        setLocation(52.53, 13.41)
        assertTrue(waitFor { onServer(me).lat == 52.53 && onServer(me).lon == 13.41 })

        // With location mode off, firing the single scheduled alarm must clear the server's lat.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single().operation!!.send()
        assertTrue(waitFor { onServer(me).lat == null })
    }

    @Test
    fun sameLocationNotSentAgainFailedOneIs() {
        val me = signIn()
        val asApp = User(AppBase.config.appToken, me)
        fun deliver(lat: Double) {
            // Each location reaches LocationUpdatesReceiver as a broadcast, and the wait on
            // isSendingLocation lets the send finish before any check.
            val loc = android.location.Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = 13.4; accuracy = 10f }
            app.sendBroadcast(Intent(app, LocationUpdatesReceiver::class.java).putExtra(LocationManager.KEY_LOCATION_CHANGED, loc))
            assertTrue(waitFor { !NetworkFacade.isSendingLocation })
        }
        deliver(52.5)
        assertEquals(52.5, onServer(me).lat)
        // Clears the server's location, so a repeated 52.5 that is not sent again leaves lat null.
        call(asApp, "POST", "/move/nodata")
        deliver(52.5)
        assertNull(onServer(me).lat)

        server.stop()
        // 52.6 fails while the server is down. After a restart on the endpoint's port, the same
        // value is sent and stored.
        deliver(52.6)
        server.start(java.net.URL(app.getString(R.string.flavourApiEndpoint)).port)
        deliver(52.6)
        assertEquals(52.6, onServer(me).lat)
    }

    @Test
    fun installCampaignSentAtNextLogin() {
        // The referrer arrives before any login, and at login the server receives its parameters
        // joined by commas instead of "&".
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source=flyer&utm_medium=print"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitFor { activity.findViewById<View>(R.id.loginFragmentButton) != null })
        activity.findViewById<View>(R.id.loginFragmentButton).performClick()
        assertTrue(waitFor { activity.fragmentManager.findFragmentById(android.R.id.content) is FriendshipConfirmationFragment })
        assertEquals("utm_source=flyer,utm_medium=print", onServer(MyProfile.data.id).campaign)
    }
}

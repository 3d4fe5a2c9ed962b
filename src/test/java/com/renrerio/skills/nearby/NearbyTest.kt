/*
 * Holds the shared base for main-screen tests and the tests of the Nearby tab's grid and stub.
 * MainScreenTest resets process-wide state before each test and records every MainActivity it
 * starts, so each one is closed after the test. It also offers helpers that create server data
 * (send), deliver pushes (push), move the main looper's clock (later) and act on views by their
 * visible text (find, tap, pull). NearbyTest uses these to start the app with different location
 * and server states. It then checks which people, or which stub message, the tab shows.
 */
package com.renrerio.skills.nearby

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonElement
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.AppTest
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.network.AllDataFacade
import com.renrerio.skills.network.GcmBroadcastReceiver
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.Database
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.fragment.InterestsFragment
import com.renrerio.skills.ui.fragment.MainFragment
import com.renrerio.skills.ui.fragment.NearbyPeopleFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import vc.rux.kotan.queryAndMap
import java.time.Duration

/** The main screen's tabs, started as the host starts the app; closed after each test. */
abstract class MainScreenTest : AppTest() {
    /**
     * Controllers of every MainActivity built by start, in start order. closeActivities walks them
     * after each test, and MessagesTest pauses the last entry to put a chat in front.
     */
    val started = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun freshProcess() {
        // AllDataFacade is a process-wide object: drop what an earlier test's app left in it.
        AllDataFacade.googleApiClient = null
        // Reset so a query an earlier test left marked as running does not carry into this one.
        AllDataFacade.allDataQueryInProgress = false
        // So is the database: start from an empty one, as a fresh install does.
        Database.writableDatabase.run {
            // Lists every table in sqlite_master except SQLite's internal ones and deletes all
            // rows from each. The tables themselves stay in place.
            queryAndMap("sqlite_master", arrayOf("name"), "type = 'table' AND name NOT LIKE 'sqlite%'", mapper = { it.getString(0) })
                    .forEach { delete(it, null, null) }
        }
    }

    @After
    fun closeActivities() = started.forEach { it.pause().stop().destroy() }

    /**
     * Runs MainActivity through its full setup and records the controller in started before
     * returning the activity.
     */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()

    /**
     * Pairs the config's app token with the id sign-in returns; the !! throws if sign-in left no
     * token.
     */
    fun me() = signIn().let { User(AppBase.config.appToken!!, it) }

    /**
     * Posts as from and returns the "message" member of the reply. text goes into the JSON body as
     * written, so it must not contain a double quote or backslash.
     */
    fun send(from: User, to: User, text: String): JsonElement =
            call(from, "POST", "/chat/message", """{"recipientId":"${to.id}","text":"$text"}""").asJsonObject["message"]

    /** The message reaches the phone as the server's push does. */
    fun push(message: JsonElement) {
        // Creates the receiver service and passes it a bundle whose type is "message" and whose
        // json wraps the message object under a "message" key.
        Robolectric.buildService(GcmBroadcastReceiver::class.java).create().get()
                .onMessageReceived("server", Bundle().apply { putString("type", "message"); putString("json", """{"message":$message}""") })
    }

    /**
     * Moves the main looper's clock ahead by ms, running tasks posted with delays up to that
     * point.
     */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Clicks the list item or button that shows [text]. */
    fun tap(root: View, text: String) {
        // When nothing shown matches, the failure lists the visible texts under root.
        var v: View = find(root, text) ?: throw AssertionError("No $text in ${texts(root)}")
        // Climbs from the matching text to the first ancestor with a click listener, such as a
        // grid cell for a name label. If no view up the chain has one, the cast throws once the
        // parent is not a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * Depth-first search in child order that returns the first shown TextView whose text equals
     * text exactly. A hidden view cuts off its whole subtree.
     */
    fun find(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView -> v.takeIf { it.text.toString() == text }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** A finger drawn down the view, as a pull to refresh. */
    fun pull(v: View) {
        // One timestamp serves as both down time and event time for all three events. y runs 10,
        // 300, 600 at x 50, a 590-pixel downward drag.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 600f))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
    }
}

/**
 * stub and grid return the texts under the tab's stub view and its people grid.
 */
class NearbyTest : MainScreenTest() {
    fun stub(a: Activity) = texts(a.findViewById<View>(R.id.nearbyFragmentStub))
    fun grid(a: Activity) = texts(a.findViewById<View>(R.id.nearbyFragmentPeople))

    @Test
    fun nearbyGridShowsPeopleAndOpensChat() {
        signIn()
        // Ben gets one interest and these coordinates; from the location set next, the grid is
        // expected to show his first name and the label 700m.
        val ben = user("1002", listOf("jazz"), 52.5265, 13.405)
        setLocation()
        val activity = start()
        // A cell shows the first name and then the distance, so one person yields two texts.
        assertTrue(waitFor { grid(activity) == listOf("Ben", "700m") })
        assertEquals(listOf<String>(), stub(activity))
        tap(activity.findViewById(R.id.nearbyFragmentPeople), "Ben")
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(ben.id, (chat.getSerializableExtra(ChatActivity.EXTRA_PERSON) as BasicProfile).id)
    }

    @Test
    fun gridHoldsOnlyPeopleNearbyAndMarksUnread() {
        val me = me()
        val ben = user("1002", listOf("jazz"))
        // Only Clara is placed far from the others, and she is the only one the grid must leave
        // out, although she has written.
        val clara = user("1003", listOf("chess"), 53.5, 10.0)
        val david = user("1004", listOf("chess"))
        send(ben, me, "Hi")
        send(clara, me, "Hello from afar")
        setLocation()
        val activity = start()
        assertTrue(waitFor { grid(activity).containsAll(listOf("Ben", "David")) })
        assertFalse(grid(activity).toString(), "Clara" in grid(activity))
        // cell takes the parent of the name label as the person's cell, and unread checks whether
        // that cell's unread marker is shown.
        val cell = { name: String -> find(activity.findViewById(R.id.nearbyFragmentPeople), name)!!.parent as View }
        val unread = { name: String -> cell(name).findViewById<View>(R.id.peopleCellUnread).isShown }
        assertTrue(unread("Ben"))
        assertFalse(unread("David"))
        // David's pushed message must turn on his marker in the already running activity.
        push(send(david, me, "Chess tonight?"))
        assertTrue(waitFor { unread("David") })
    }

    @Test
    fun withoutFixOrServerTheStubSaysWhy() {
        signIn()
        // With the server stopped and no location set, the stub first shows the waiting text.
        // After five seconds of looper time it shows the location-off text.
        server.stop()
        val activity = start()
        assertEquals(listOf("Finding your location…"), stub(activity))
        later(5000)
        assertTrue(waitFor { stub(activity).first().startsWith("Location services are turned off") })
        // Once a location exists, a pull gets past the location stage. Because the server is still
        // stopped, the stub then reports no connection.
        setLocation()
        pull(activity.findViewById(R.id.nearbyFragmentSwipeContainer))
        assertTrue(waitFor { stub(activity).first().startsWith("No internet connection") })
    }

    @Test
    fun stageButtonsOpenLocationSettingsAndInterests() {
        signIn()
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The LocationManager shadow reports location off, which brings the location-off stage
        // with its settings button.
        shadowOf(lm).setLocationEnabled(false)
        val activity = start()
        assertTrue(waitFor { stub(activity).first().startsWith("Location services are turned off") })
        tap(activity.findViewById(R.id.nearbyFragmentStub), "Open location settings")
        // The button must start the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Back from the settings with location on: the fix the app still waits for arrives.
        shadowOf(lm).setLocationEnabled(true)
        setLocation()
        assertTrue(waitFor { stub(activity).first().startsWith("Nobody with your excuses is around") })
        tap(activity.findViewById(R.id.nearbyFragmentStub), "Edit my excuses")
        assertTrue(waitFor { activity.fragmentManager.findFragmentById(android.R.id.content) is InterestsFragment })

        // Back, as the framework's onBackPressed pops it (Robolectric's shadow only finishes): the
        // main screen's tab holds one live page, not a second beside the one kept from before.
        activity.fragmentManager.popBackStackImmediate()
        // texts(activity) covers the whole activity, so a second Nearby page would show this stub
        // text twice. The checks below keep both the fragment count and the text count at one.
        assertTrue(waitFor { texts(activity).any { it.startsWith("Nobody with your excuses is around") } })
        val main = activity.fragmentManager.findFragmentById(android.R.id.content) as MainFragment
        assertEquals(1, main.childFragmentManager.fragments.count { it is NearbyPeopleFragment })
        assertEquals(1, texts(activity).count { it.startsWith("Nobody with your excuses is around") })
    }

    @Test
    fun pullToRefreshFindsNewcomers() {
        signIn()
        setLocation()
        val activity = start()
        assertTrue(waitFor { stub(activity).first().startsWith("Nobody with your excuses is around") })
        // Ben is created after the first load found nobody, so only the refresh can bring him into
        // the grid.
        user("1002", listOf("jazz"))
        pull(activity.findViewById(R.id.nearbyFragmentSwipeContainer))
        assertTrue(waitFor { "Ben" in grid(activity) })
        assertEquals(listOf<String>(), stub(activity))
    }

    @Test
    fun descriptionShowsOnEachStartUntilGotIt() {
        // Forced on so the test does not depend on a value stored earlier.
        Attention.shouldShowNearbyDescription = true
        signIn()
        setLocation()
        val description = "People here have at least one excuse in common with you."
        // On the first start (it is 0) the description stays after the wait. On the second (it is
        // 1) Got it is tapped, so it must be gone, and the assert expects it only when it is 0.
        repeat(2) {
            val activity = start()
            // Two seconds of looper time run any delayed posting of the description before the
            // wait.
            later(2000)
            assertTrue(waitFor { description in texts(activity) })
            if (it == 1) tap(activity.window.decorView, "Got it")
            assertEquals(it == 0, description in texts(activity))
        }
        val activity = start()
        later(2000)
        // A third start after Got it must not show the description within 500 ms.
        assertFalse(waitFor(500) { description in texts(activity) })
    }
}

/*
 * Robolectric tests of push handling. Each test hands push data to GcmBroadcastReceiver as a
 * started service, then polls for effects: notifications in the shadow NotificationManager, stored
 * messages, unread counts, app broadcasts, and the analytics events that ShadowFlurryAgent
 * collects. waitTicking moves the main looper's clock forward in 100 ms steps so that delayed work
 * runs, while plain waitFor does not. Notification timeouts, unread storage, the shown screen and
 * the event list are static and outlive a test, so setUp resets them before each test.
 */
package com.renrerio.skills.push

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.flurry.android.FlurryAgent
import com.renrerio.skills.AppTest
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.UserMessage
import com.renrerio.skills.location.UserLocationServiceScheduler
import com.renrerio.skills.message.NEW_MESSAGE
import com.renrerio.skills.message.PEOPLE_AROUND
import com.renrerio.skills.network.GcmBroadcastReceiver
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.NotifTimeout
import com.renrerio.skills.storage.UnreadStorage
import com.renrerio.skills.storage.messageDAO
import com.renrerio.skills.ui.activity.BaseActivity
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/** Keeps the analytics events the app reports, where Flurry would send them. */
@Implements(FlurryAgent::class)
class ShadowFlurryAgent {
    /**
     * The list is static so that the shadow's static logEvent and the tests read the same list; it
     * lives for the whole run, which is why setUp clears it.
     */
    companion object {
        val events = mutableListOf<Pair<String, Map<String, String>>>()

        /**
         * JvmStatic makes this a Java static method with FlurryAgent.logEvent's parameters, so
         * Robolectric can put it in place of that call.
         */
        @JvmStatic @Implementation
        fun logEvent(eventId: String, parameters: Map<String, String>) {
            // Each call appends one pair in call order, so tests can check that an event is
            // present or look at the last one.
            events += eventId to parameters
        }
    }
}

@Config(shadows = [ShadowFlurryAgent::class])
class PushTest : AppTest() {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * These getters fetch again on every read, so each poll sees the manager's current
     * notifications.
     */
    val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notifications get() = shadowOf(manager)
    val Notification.title get() = shadowOf(this).contentTitle.toString()
    val Notification.text get() = shadowOf(this).contentText.toString()

    @Before
    fun setUp() {
        ShadowFlurryAgent.events.clear()
        // What earlier tests of this run left in the process: screens shown, unread messages
        NotifTimeout.PEOPLE_AROUND.date = 0
        Screen.leftScreen()
        UnreadStorage.save(UnreadStorage.UnreadCollection())
    }

    /** Delivers a push as GCM does: the listener service started with the push's data as extras. */
    fun push(type: String, json: String, vararg extras: Pair<String, String>) {
        // type and json are set before the extras loop, so an extra with the same key would
        // overwrite them.
        val intent = Intent(app, GcmBroadcastReceiver::class.java).putExtra("from", "sender")
            .putExtra("type", type).putExtra("json", json)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Each push builds and creates a fresh service and sends one start command (flags 0,
        // startId 1), so no service instance carries state from one push to the next.
        Robolectric.buildService(GcmBroadcastReceiver::class.java, intent).create().startCommand(0, 1)
    }

    /** waitFor, with the clock running and memory collected as on a phone (Picasso delays its results). */
    fun waitTicking(timeoutMs: Long = 10000, done: () -> Boolean) =
        waitFor(timeoutMs) { System.gc(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /** Ben writes to the signed-in user; the message as the server keeps it. */
    fun benWrites(me: String, ben: User, text: String) =
        call(ben, "POST", "/chat/message", """{"recipientId":"$me","text":"$text"}""").toString()

    @Test
    fun messagePushStoresCountsAndNotifies() {
        val me = signIn()
        val ben = user("1002")
        val received = mutableListOf<UserMessage>()
        // The receiver is registered before the push, so the NEW_MESSAGE broadcast that the push
        // causes is caught in received.
        NEW_MESSAGE.broadcastReceiver(app) { received += it }.register(app)
        // MainActivity is set up before the push, so its unread label exists when the count
        // changes.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        push("message", benWrites(me, ben, "Chess tonight?"))

        assertTrue(waitTicking { notifications.allNotifications.isNotEmpty() })
        assertEquals(listOf("Chess tonight?"), messageDAO.list(ben.id).map { it.text })
        assertEquals(listOf("Chess tonight?"), received.map { it.text })
        assertEquals(1, UnreadStorage.count)
        val shown = texts(activity)
        // The text shown right after "Messages" must be the unread count, 1; the failure message
        // lists every shown text.
        assertEquals(shown.toString(), "1", shown[shown.indexOf("Messages") + 1])
        val n = notifications.allNotifications.single()
        assertEquals("Ben Okafor" to "Chess tonight?", n.title to n.text)
    }

    @Test
    fun messageToOpenChatIsNotCountedOrNotified() {
        val me = signIn()
        val ben = user("1002")
        // The chat with Ben is open, so his message is stored but neither notified nor counted as
        // unread.
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra(ChatActivity.EXTRA_USER_ID, ben.id)).setup()
        push("message", benWrites(me, ben, "Hi"))
        assertTrue(waitFor { messageDAO.list(ben.id).isNotEmpty() })
        // This is a negative check: it waits the full 1500 ms and passes only if no notification
        // appears.
        assertFalse(waitTicking(1500) { notifications.allNotifications.isNotEmpty() })
        assertEquals(0, UnreadStorage.count)
    }

    @Test
    fun peopleAroundNotifiesOnlyWhenNotShownAndOnceIn30Minutes() {
        signIn()
        val ben = user("1002")
        val clara = user("1003")
        val around = mutableListOf<String>()
        PEOPLE_AROUND.broadcastReceiver(app) { around += it.peopleIds }.register(app)
        fun peopleAround(u: User) = push("peopleAround", """{"people":[{"id":"${u.id}","name":"Someone"}],"distance":300}""")

        peopleAround(ben)
        assertTrue(waitFor { notifications.allNotifications.isNotEmpty() })
        assertEquals("New people around", notifications.allNotifications.single().title)
        // Cancelling clears the shadow's list, so the next check sees only notifications posted
        // after this point.
        manager.cancelAll()
        peopleAround(clara)
        // Clara's push is broadcast but falls inside the 30-minute window opened by Ben's
        // notification, so it posts nothing.
        assertTrue(waitFor { around == listOf(ben.id, clara.id) })
        assertTrue(notifications.allNotifications.isEmpty())

        // Moving the stored date back 31 minutes puts the window in the past, yet MainActivity is
        // now shown, so the third push must still post nothing.
        NotifTimeout.PEOPLE_AROUND.date -= 31 * 60 * 1000
        Robolectric.buildActivity(MainActivity::class.java).setup()
        peopleAround(user("1004"))
        assertTrue(waitFor { around.size == 3 })
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun notificationPushShowsItsTextOtherTypesNothing() {
        // personNearby and unknown go first; the 1000 ms check after them shows that only the
        // notification type posts anything.
        push("personNearby", "{}")
        push("unknown", "{}")
        push("notification", "{}", "title" to "Chess Circle", "text" to "Meet-up on Friday")
        assertTrue(waitFor { notifications.allNotifications.isNotEmpty() })
        assertFalse(waitFor(1000) { notifications.allNotifications.size > 1 })
        val n = notifications.allNotifications.single()
        assertEquals("Chess Circle" to "Meet-up on Friday", n.title to n.text)
        // a later push's notification leaves this one's screen and type as they were
        push("peopleAround", """{"people":[{"id":"p1","name":"Someone"}],"distance":300}""")
        assertTrue(waitFor { notifications.allNotifications.size == 2 })
        // Sending the content intent acts like a tap: the activity start is recorded on the shadow
        // application, and nextStartedActivity takes it from there.
        n.contentIntent.send()
        assertEquals("genericNotification", shadowOf(app).nextStartedActivity.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE))
    }

    @Test
    fun notificationOpensItsScreenAndIsReported() {
        val me = signIn()
        val ben = user("1002")
        push("message", benWrites(me, ben, "Chess tonight?"))
        assertTrue(waitTicking { notifications.allNotifications.isNotEmpty() })
        val n = notifications.allNotifications.single()

        n.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        // Building ChatActivity from the recorded intent stands in for the system opening the
        // screen.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, opened).setup().get()
        assertTrue(waitFor { "Chess tonight?" in texts(chat) })
        // On failure the message prints every recorded event.
        assertTrue(ShadowFlurryAgent.events.toString(), "Notification opened" to mapOf("notificationType" to "newMessageNotification",
            "activityClass" to "ChatActivity") in ShadowFlurryAgent.events)

        // The delete intent acts like swiping the notification away, which should report a cancel
        // event with the same type.
        n.deleteIntent.send()
        assertTrue(waitFor { ShadowFlurryAgent.events.last().first == "Notification canceled" })
        assertEquals("newMessageNotification", ShadowFlurryAgent.events.last().second["notificationType"])
    }

    @Test
    fun unreadReminderWhenAppNotShownAndUsedWithinTheHour() {
        val me = signIn()
        val ben = user("1002")
        // Takes the next started service off the shadow application's queue and drops it.
        shadowOf(app).nextStartedService
        val scheduler = Robolectric.buildService(UserLocationServiceScheduler::class.java).create().startCommand(0, 1)
        // single() requires that the scheduler set exactly one alarm; sending its operation later
        // stands in for the alarm going off.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single().operation!!
        push("message", benWrites(me, ben, "Chess tonight?"))
        assertTrue(waitTicking { notifications.allNotifications.isNotEmpty() })
        manager.cancelAll()

        // The app is not shown and was used recently, so the alarm should repeat the unread
        // message as a reminder.
        alarm.send()
        assertTrue(waitTicking { notifications.allNotifications.isNotEmpty() })
        assertEquals("Chess tonight?", notifications.allNotifications.single().text)
        manager.cancelAll()

        // The last interaction is now 61 minutes ago, past the hour, so this alarm posts nothing.
        Attention.lastAppInteraction -= 61 * 60 * 1000
        alarm.send()
        assertFalse(waitTicking(1500) { notifications.allNotifications.isNotEmpty() })
        Attention.lastAppInteraction = System.currentTimeMillis()
        // The last use is recent again, but MainActivity is shown, so there is still no reminder.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        alarm.send()
        assertFalse(waitTicking(1500) { notifications.allNotifications.isNotEmpty() })
    }
}

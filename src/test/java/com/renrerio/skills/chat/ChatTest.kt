/*
 * Drives ChatActivity under Robolectric against AppTest's server replacement. Helpers sign in,
 * create other users through raw HTTP calls, fake push delivery by running GcmBroadcastReceiver as
 * a service, and read back what the chat log, the local DAOs and the server hold. The tests open
 * the chat from the nearby grid, from a notification intent and from a stored profile. They cover
 * sending, failures, read marking, blocking and the venues panel. Timing rests on waitFor polling
 * the main looper, so most assertions wrap waitFor instead of checking once.
 */
package com.renrerio.skills.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.format.DateUtils
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.AppTest
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.network.API
import com.renrerio.skills.network.GcmBroadcastReceiver
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.storage.VenueStorage
import com.renrerio.skills.storage.dialogDAO
import com.renrerio.skills.storage.messageDAO
import com.renrerio.skills.storage.profileDAO
import com.renrerio.skills.ui.activity.BaseActivity
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class ChatTest : AppTest() {
    /**
     * Set once before the class's tests and not reset; the venue-hours test changes the zone
     * itself and restores the one it found.
     */
    companion object {
        /** The chats are read in a zone away from UTC, as on most phones. */
        @BeforeClass @JvmStatic
        fun zone() = TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
    }

    /**
     * A getter, so each use asks for the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Matches a date separator row such as "Mon, Jan 5": a three-letter word, a comma, another
     * three-letter word and a day number.
     */
    val day = Regex("\\w{3}, \\w{3} \\d+")

    /**
     * Only rows on screen count, because texts skips views that are not shown.
     */
    fun rows(chat: ChatActivity) = texts(chat.log)

    /** The view showing [text] under [root], or (clickable) its nearest parent that takes clicks. */
    fun find(root: View, text: String, clickable: Boolean = true): View? {
        // Only a shown view whose whole text equals the target matches; a row that merely contains
        // it does not.
        if (root is TextView && root.text.toString() == text && root.isShown) {
            var v: View = root
            // Climbs until a view with a click listener is found; a parent that is not a View ends
            // the climb with null.
            while (clickable && !v.hasOnClickListeners()) v = v.parent as? View ?: return null
            return v
        }
        // Depth-first in child order, so the first match in layout order wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text, clickable)?.let { return it }
        return null
    }

    /**
     * Fetched through the app's own API client, giving the BasicProfile that the chat's person
     * extra takes.
     */
    fun profile(u: User): BasicProfile = API.instance.profile(u.id).result.profile

    /** The chat as the nearby grid and the messages list start it: with the person's profile. */
    fun open(p: BasicProfile) = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_PERSON, p)).setup()

    /**
     * The signed-in session wrapped as a User, so call can act as this app's user.
     */
    fun mine() = User(AppBase.config.appToken, MyProfile.data.id)

    /**
     * The conversation with that person as the server returns it to u.
     */
    fun messages(u: User, with: String) = call(u, "GET", "/chat/$with").asJsonObject["messages"].asJsonArray

    /**
     * Asked as the signed-in user, so this is the server's unread count for messages from that
     * person.
     */
    fun unread(from: String) = call(mine(), "GET", "/user/$from/profile").asJsonObject["profile"].asJsonObject["unreadCount"].asInt

    /**
     * A second user with fbId 1002 whose jazz interest is shared with signIn's defaults; user also
     * posts a position for them.
     */
    fun ben() = user("1002", listOf("jazz"))

    /**
     * Only the server learns of the message; the app sees it later through a history load or
     * through write's push.
     */
    fun say(from: User, to: String, text: String) =
            call(from, "POST", "/chat/message", """{"recipientId":"$to","text":"$text"}""").asJsonObject["message"]

    /** [from] writes to [to] through the server, and its push reaches the app. */
    fun write(from: User, to: String, text: String) {
        val msg = say(from, to, text)
        // The push is faked by starting GcmBroadcastReceiver as a service with the extras a
        // message push carries, the message JSON wrapped under "message".
        Robolectric.buildService(GcmBroadcastReceiver::class.java, Intent()
                .putExtra("type", "message").putExtra("json", """{"message":$msg}""")).create().startCommand(0, 1)
        // The condition never holds, so this always spends the whole 200 ms running the main
        // looper while the message reaches storage and any open chat.
        waitFor(200) { false }
    }

    /** Whether the server's 64 px picture reaches [img]; Picasso hands results on after a delay. */
    fun loaded(img: ImageView) = waitFor {
        // Moves the main looper's clock 50 ms on each poll so that delayed results from Picasso
        // arrive; a width of 64 tells the server's picture from anything shown before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        (img.drawable as? BitmapDrawable)?.bitmap?.width == 64
    }

    fun field(chat: ChatActivity) = chat.findViewById<EditText>(R.id.chatMessage)

    fun send(chat: ChatActivity) = chat.findViewById<View>(R.id.chatSend)

    /**
     * The text of the clipboard's first item; throws when nothing has been copied.
     */
    fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun openFromNearbyShowsStoredThenServerHistoryByDay() {
        val me = signIn()
        setLocation()
        val ben = ben()
        // A message three days old that is stored only locally, so the history starts on an
        // earlier day than the server's message.
        messageDAO.insertNew(DbMessage("stored1", ben.id, true, Date(System.currentTimeMillis() - 3 * 86400000L), "Stored hello"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda that finds the grid again on each poll, since the grid may not exist until the
        // nearby screen is up.
        val grid = { main.findViewById<RecyclerView>(R.id.nearbyFragmentPeople) }
        assertTrue(waitFor { grid()?.let { find(it, "Ben") } != null })
        // Sent after the grid is up and without a push, so only the chat's own server load can
        // bring it in.
        say(ben, me, "Hi from the server")
        find(grid(), "Ben")!!.performClick()
        // Built from the intent that the grid click started, and only created at first, so the
        // adapter can be inspected before the server history arrives.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).create()
        val chat = controller.get()
        assertEquals(1, chat.chatAdapter.messagesCount)
        // The row id at position 2 before the reload, compared with the id at the same position
        // afterwards.
        val storedId = chat.chatAdapter.getItemId(2)
        controller.start().postCreate(null).resume().visible()
        assertTrue(waitFor { "Hi from the server" in rows(chat) })
        // each row keeps one id of its own, the stored message's row the same after the reload
        val ids = (0 until chat.chatAdapter.itemCount).map { chat.chatAdapter.getItemId(it) }
        // Both checks in one assertion on pairs: the number of ids must equal the number of
        // distinct ids, and the stored row's id must stay at position 2 after the reload.
        assertEquals(ids.toString(), ids.size to storedId, ids.toSet().size to ids[2])
        // Keeps the date rows and the two message texts, dropping the other row texts.
        val shown = rows(chat).filter { it.matches(day) || it.endsWith("hello") || it.endsWith("server") }
        assertEquals(listOf("Stored hello", "Hi from the server"), shown.filter { !it.matches(day) })
        // One date row leads each day: one before the three-day-old message at index 0, another
        // before the server's message at index 2.
        assertEquals(shown.toString(), listOf(0, 2), shown.indices.filter { shown[it].matches(day) })
        assertEquals("Ben", chat.actionbarViewName.text.toString())
        assertTrue(loaded(chat.actionbarViewUserpic))
    }

    @Test
    fun openFromNotificationWithOnlyUserIdOrFromMessagesWithStoredProfile() {
        val me = signIn()
        val ben = ben()
        say(ben, me, "Are you there?")
        // An intent shaped like a notification's, with only the user id and no profile, so the
        // chat must fetch the person itself.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
                .putExtra(ChatActivity.EXTRA_USER_ID, ben.id)
                .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "newMessageNotification")).setup()
        val chat = controller.get()
        assertTrue(waitFor { "Are you there?" in rows(chat) })
        // The name comes from the profile the chat fetched, since the intent carried none.
        assertEquals("Ben", chat.actionbarViewName.text.toString())
        // The dialog is stored only now, while the chat is open; leaving still marks it read.
        write(ben, me, "Hello?")
        assertTrue(waitFor { "Hello?" in rows(chat) })
        // Left unread on purpose: pausing must still bring both the server's unread count and the
        // stored dialog's count to zero.
        say(ben, me, "Anyone?")
        controller.pause()
        assertTrue(waitFor { unread(ben.id) == 0 && dialogDAO.findByCompanionId(ben.id)?.unreadCount == 0 })
        // as DialogsFragment starts it: with the dialog's stored profile
        val stored = open(profileDAO.findByRemoteId(ben.id)!!.toBasicProfile()).get()
        assertTrue(waitFor { "Are you there?" in rows(stored) })
        assertEquals("Ben Okafor", stored.actionbarViewName.text.toString())
    }

    @Test
    fun sendTextGoesToServerAndIsShownStoredAndCleared() {
        val me = signIn()
        val ben = ben()
        val chat = open(profile(ben)).get()
        field(chat).setText("Coffee later?")
        send(chat).performClick()
        assertTrue(waitFor { "Coffee later?" in rows(chat) })
        // By the time the sent text is shown, the input is empty.
        assertEquals("", field(chat).text.toString())
        assertEquals("Coffee later?", messages(ben, me)[0].asJsonObject["text"].asString)
        // Exactly one local copy, stored under the other user's id.
        assertEquals(listOf("Coffee later?"), messageDAO.list(ben.id).map { it.text })
    }

    @Test
    fun emptyTextSendsNothingAndInputIsBlockedWhileSending() {
        val me = signIn()
        val ben = ben()
        val chat = open(profile(ben)).get()
        // An empty field only shows a toast; the final count of one shows that nothing else was
        // sent.
        send(chat).performClick()
        assertEquals("Text should not be empty", ShadowToast.getTextOfLatestToast())
        field(chat).setText("One")
        send(chat).performClick()
        // Right after the click, both the field and the button are disabled while the request
        // runs, so the next click must send nothing.
        assertFalse(field(chat).isEnabled || send(chat).isEnabled)
        send(chat).performClick()
        assertTrue(waitFor { field(chat).isEnabled })
        // Extra time in which any duplicate send would reach the server before the messages are
        // counted.
        waitFor(500) { false }
        assertEquals(1, messages(ben, me).size())
    }

    @Test
    fun failedSendShowsToastAndTextComesBackInNextChatWithStoredHistoryByDay() {
        signIn()
        val ben = ben()
        // Three seconds in the past, so the newest stored message is already older than the
        // current time.
        val now = System.currentTimeMillis() - 3000
        // Inserted newest first, with two messages one second apart on the same earlier day, so
        // the chat has to order them by date itself.
        messageDAO.insertNew(listOf(DbMessage("5f00000000000000000000c3", ben.id, true, Date(now), "third"),
                DbMessage("5f00000000000000000000a1", ben.id, false, Date(now - 2 * 86400000L), "first"),
                DbMessage("5f00000000000000000000b2", ben.id, true, Date(now - 2 * 86400000L + 1000), "second")))
        val p = profile(ben)
        val first = open(p)
        // Lets the first chat finish loading before the server is stopped, which makes the send
        // fail.
        waitFor(1000) { false }
        server.stop()
        field(first.get()).setText("Draft for Ben")
        send(first.get()).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Can't send message due network issue") == true })
        // The draft must outlive this chat's destruction and come back in the next chat with the
        // same person.
        first.pause().stop().destroy()
        val second = open(p).get()
        assertEquals("Draft for Ben", field(second).text.toString())
        // offline, the stored history shows oldest first, a date row before each day
        val shown = rows(second).filter { it.matches(day) || it in listOf("first", "second", "third") }
        assertEquals(shown.toString(), listOf("first", "second", "third"), shown.filter { !it.matches(day) })
        // The messages are two days apart: a date row at index 0 before first and second, and
        // another at index 3 before third.
        assertEquals(shown.toString(), listOf(0, 3), shown.indices.filter { shown[it].matches(day) })
        // The newest message's time, formatted in the class's default zone GMT+05:30.
        val time = DateUtils.formatDateTime(app, now, DateUtils.FORMAT_SHOW_TIME)
        assertTrue(rows(second).toString(), rows(second).any { it.endsWith(time) })
    }

    @Test
    fun greetPaneShowsSharedInterestsAndPutsGreet() {
        signIn(interests = listOf("chess", "jazz"))
        // The other user likes jazz and hiking, but only jazz is shared with the signed-in user's
        // chess and jazz.
        val chat = open(profile(user("1002", listOf("jazz", "hiking")))).get()
        val pane = { chat.findViewById<View>(R.id.chatGreetPaneInterests) }
        assertTrue(waitFor { pane()?.isShown == true && find(pane(), "jazz") != null })
        // Waits a full second so that a late non-shared interest would have time to show before
        // checking that none did.
        waitFor(1000) { false }
        assertEquals(null, find(pane(), "hiking"))
        // The whole pane shows nothing but the shared interest.
        assertEquals(listOf("jazz"), texts(chat.greetPane!!))
        find(pane(), "jazz")!!.performClick()
        assertEquals("Hey, I saw you like jazz. Any gig tips for this week?", field(chat).text.toString())
        // Choosing a greeting hides the pane.
        assertTrue(waitFor { !pane().isShown })
    }

    @Test
    fun incomingMessageIsAppendedReadMarkedAndCopied() {
        val me = signIn()
        val ben = ben()
        // Arrives before the chat opens, so the history already holds a message.
        write(ben, me, "Hello")
        val chat = open(profile(ben))
        // Arrives by push while the chat is open and must be appended and marked read.
        write(ben, me, "Just arrived")
        assertTrue(waitFor { "Just arrived" in rows(chat.get()) })
        assertTrue(waitFor { unread(ben.id) == 0 })
        find(chat.get().log, "Just arrived")!!.performLongClick()
        // After the long click, the copy item is passed straight to onContextItemSelected.
        chat.get().onContextItemSelected(RoboMenuItem(R.id.menuChatRowTextCopy))
        assertEquals("Just arrived", clip())
        // Sent only to the server before pausing, so the read marking on pause must cover it and
        // the reload on resume must show it.
        say(ben, me, "Still there?")
        chat.pause()
        assertTrue(waitFor { unread(ben.id) == 0 })
        // back on the screen, the history is loaded again
        chat.resume()
        // Moves the main looper's clock 200 ms ahead so that work the chat delays on resume can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(waitFor { "Still there?" in rows(chat.get()) })
    }

    /**
     * The block item's visibility after the menu is created and prepared, as happens before it is
     * shown.
     */
    fun blockOffered(chat: ChatActivity) = RoboMenu(chat).let {
        chat.onCreateOptionsMenu(it)
        chat.onPrepareOptionsMenu(it)
        it.findItem(R.id.menuChatBlockUser).isVisible
    }

    @Test
    fun blockUserRemovesDialogAndClosesChat() {
        val me = signIn()
        val ben = ben()
        write(ben, me, "Hello")
        val chat = open(profile(ben)).get()
        assertTrue(waitFor { "Hello" in rows(chat) } && dialogDAO.findByCompanionId(ben.id) != null)
        assertTrue(blockOffered(chat))
        chat.onOptionsItemSelected(RoboMenuItem(R.id.menuChatBlockUser))
        // Confirms the alert that the block item opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { chat.isFinishing })
        assertEquals(null, dialogDAO.findByCompanionId(ben.id))
        assertEquals(0, messageDAO.list(ben.id).size)
        // Once blocked, the server refuses the other user's message, so call inside write throws
        // an AssertionError.
        assertTrue(runCatching { write(ben, me, "Hello?") }.isFailure)
        // For a user who never wrote, the block item stays hidden.
        assertFalse(blockOffered(open(profile(user("2001"))).get()))
    }

    fun venues(chat: ChatActivity) = chat.findViewById<View>(R.id.chatVenuesPaneFragmentPager)

    fun title(chat: ChatActivity) = chat.findViewById<TextView>(R.id.chatVenuesPaneFragmentTitle).text.toString()

    /** With a location the events button shows and shakes; it opens the venues panel. */
    fun openVenues(): ChatActivity {
        Attention.venuesShown = 0 // as installed: it shakes for the first showings
        signIn()
        setLocation()
        val chat = open(profile(ben())).get()
        val events = chat.findViewById<View>(R.id.chatEvents)
        assertTrue(waitFor { events.isShown })
        // Three seconds of looper time for the shake to be scheduled; exactly one animation must
        // then be recorded on the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, shadowOf(events).animations.size)
        events.performClick()
        // The panel counts as open once a venue page with its send button is shown.
        assertTrue(waitFor { venues(chat)?.isShown == true && find(venues(chat), "Send to chat") != null })
        return chat
    }

    @Test
    fun venuesPanelShowsPagesWithDatesAndContacts() {
        val chat = openVenues()
        val left = chat.findViewById<View>(R.id.chatVenuesPaneGoLeft)
        assertEquals("Corner Cafe", title(chat))
        assertFalse(left.isShown)
        val page = texts(venues(chat))
        assertTrue(page.toString(), "1 Example Square, Mitte" in page && listOf("Email", "Call", "Website").all { it in page })
        assertTrue(loaded(chat.findViewById(R.id.venueFragmentImage1)))
        // Each contact button starts an external intent; only the start of its action's data is
        // compared.
        for ((label, action, uri) in listOf(Triple("Website", Intent.ACTION_VIEW, "http://corner-cafe.example"),
                Triple("Call", Intent.ACTION_DIAL, "tel:+49 30 1234501"), Triple("Email", Intent.ACTION_VIEW, "mailto:hello%40corner-cafe.example?"))) {
            find(venues(chat), label)!!.performClick()
            val started = shadowOf(chat).nextStartedActivity
            assertEquals(action, started.action)
            assertTrue(started.dataString, started.dataString!!.startsWith(uri))
        }
        // with no app for it, the button says so
        shadowOf(app).checkActivities(true)
        find(venues(chat), "Website")!!.performClick()
        assertEquals(app.getString(R.string.contactErrorLaunchExternalAll), ShadowToast.getTextOfLatestToast())
        // Pages right until the event page is reached; this loops forever if that title never
        // appears.
        while (title(chat) != "Open Jazz Night") chat.findViewById<View>(R.id.chatVenuesPaneGoRight).performClick()
        assertTrue(left.isShown)
        // An event page shows a date range: a two-digit day and a word on each side of " - ".
        assertTrue(texts(venues(chat)).toString(), texts(venues(chat)).any { it.matches(Regex("\\d\\d \\w+ .+ - \\d\\d \\w+ .+")) })
    }

    @Test
    fun venueHoursSayOpensOpenUntilOrClosedByTheTimeOfDay() {
        val zone = TimeZone.getDefault()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The current UTC minute of the day, for example 14:20 gives 860.
        val now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
        val chat = openVenues()
        try {
            // Corner Cafe opens between 08:00 and 10:00 and closes between 18:00 and 23:00, every day
            for ((local, shown) in listOf(5 * 60 to "Opens at ", 17 * 60 to "Open until ", 23 * 60 + 30 to "Closed")) {
                // Minutes from now forward to the wanted local time, wrapped into 0 to 1439 even
                // when the difference is negative. For example, local 300 at now 860 gives ((300 -
                // 860) % 1440 + 1440) % 1440 = 880.
                val ahead = ((local - now) % 1440 + 1440) % 1440
                // Values above 14 hours are taken backwards, which keeps offsets between GMT-09:59
                // and GMT+14:00; 880 becomes -560, that is GMT-09:20.
                val offset = if (ahead > 14 * 60) ahead - 1440 else ahead
                TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (offset < 0) "-" else "+") + "%02d:%02d".format(Math.abs(offset) / 60, Math.abs(offset) % 60)))
                // Each click shows the venue page again, so its hours text is computed under the
                // new default zone.
                chat.findViewById<View>(R.id.chatEvents).performClick()
                waitFor(100) { false }
                assertTrue(chat.findViewById<TextView>(R.id.venueFragmentTime).text.startsWith(shown))
            }
        } finally {
            // Restores the class's zone, so later tests keep GMT+05:30.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun sentVenueShowsAsRowThatOpensAndCopies() {
        val chat = openVenues()
        find(venues(chat), "Send to chat")!!.performClick()
        // The sent venue shows as a row with its name and a distance label; the label has no click
        // handler, hence the search without clickable.
        assertTrue(waitFor { find(chat.log, "Corner Cafe") != null && find(chat.log, "~300m", false) != null })
        val sent = messages(mine(), chat.personId)[0].asJsonObject
        // On the server the message has type 2, the venue's id, and a text made of the name and
        // the website.
        assertEquals(listOf("2", "v-corner-cafe", "Corner Cafe - http://corner-cafe.example"),
                listOf("type", "venueId", "text").map { sent[it].asString })
        assertTrue(waitFor { !venues(chat).isShown })
        find(chat.log, "Corner Cafe")!!.performClick()
        assertTrue(waitFor { venues(chat).isShown && title(chat) == "Corner Cafe" })
        // Opened from a row, the panel offers no send button.
        assertEquals(null, find(venues(chat), "Send to chat"))
        find(chat.log, "Corner Cafe")!!.performLongClick()
        for ((item, text) in listOf(R.id.menuChatRowVenueCopyName to "Corner Cafe",
                R.id.menuChatRowVenueCopyAddress to "1 Example Square, Mitte", R.id.menuChatRowVenueCopyWebsite to "http://corner-cafe.example")) {
            chat.onContextItemSelected(RoboMenuItem(item))
            assertEquals(text, clip())
        }
        // back closes the panel first, then returns to the main screen
        chat.onBackPressed()
        assertFalse(venues(chat).isShown || chat.isFinishing)
        chat.onBackPressed()
        assertTrue(chat.isFinishing)
        // Finishing the chat starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutLocationNoVenuesButtonAndVenueRowFetchesItsVenue() {
        VenueStorage.data.clear() // as installed
        val me = signIn()
        val ben = ben()
        // A venue message sent straight to the server with no push, so the row has only the
        // venue's id and must fetch the venue.
        call(ben, "POST", "/chat/message", """{"recipientId":"$me","venueId":"v-blue-cellar","text":"Blue Cellar"}""")
        val chat = open(profile(ben)).get()
        assertTrue(rows(chat).toString(), waitFor { find(chat.log, "Blue Cellar") != null })
        // This test set no location, so the events button stays hidden.
        assertFalse(chat.findViewById<View>(R.id.chatEvents).isShown)
        find(chat.log, "Blue Cellar")!!.performClick()
        assertTrue(waitFor { venues(chat)?.isShown == true && title(chat) == "Blue Cellar" })
        assertTrue("12 Sample Street, Mitte" in texts(venues(chat)))
        // offline, the venue can't be fetched: the loading ends with a toast
        VenueStorage.data.clear()
        server.stop()
        find(chat.log, "Blue Cellar")!!.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Error while getting information about venue" })
        // After the failure, the loading dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}

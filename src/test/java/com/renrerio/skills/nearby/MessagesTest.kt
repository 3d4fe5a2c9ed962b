/*
 * Drives the main screen's Messages tab through Robolectric against the test server, checking
 * dialog order, unread styling, the chat a row opens, name search and the empty stub. Each test
 * first creates accounts and messages on the server with send, then opens the tab with
 * messagesTab, and reads the screen through texts, find and bold. Because the list loads
 * asynchronously, checks sit inside waitFor conditions instead of reading the views once. The
 * search test replaces the server with one built from a copied data directory, so its edit never
 * reaches the shared stub files.
 */
package com.renrerio.skills.nearby

import android.app.Activity
import android.graphics.Typeface
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.TextView
import com.astuetz.PagerSlidingTabStrip
import com.meldevel.base.R
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.fragment.DialogsFragment
import com.renrerio.skills.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import java.io.File
import java.nio.file.Files

class MessagesTest : MainScreenTest() {
    /**
     * setLocation runs first, so the main activity starts with a location; its result is
     * discarded. The tab strip's tab at the MESSAGES ordinal is then clicked, and the result is
     * the started MainActivity already switched to that tab.
     */
    fun messagesTab(): Activity = setLocation().let { start() }.also {
        it.findViewById<PagerSlidingTabStrip>(R.id.mainFragmentTabs).getTab(MainFragment.Fragments.MESSAGES.ordinal).performClick()
    }

    fun list(a: Activity): View = a.findViewById(R.id.dialogFragmentDialogs)
    fun stub(a: Activity) = texts(a.findViewById<View>(R.id.dialogFragmentNoDialogs))
    /**
     * True only when the TextView whose whole text is name uses a typeface equal to the default in
     * bold. find returns null for a missing or hidden name, and the cast then throws instead of
     * yielding false.
     */
    fun bold(a: Activity, name: String) = (find(list(a), name) as TextView).typeface == Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    @Test
    fun messagesListsDialogsNewestFirstAndOpensChat() {
        val me = me()
        val ben = user("1002", listOf())
        val clara = user("1003")
        send(ben, me, "Hi Anna")
        send(me, clara, "Hello Clara")
        val activity = messagesTab()
        // Each dialog row gives the companion's name and then the last message. Clara's dialog got
        // the later send, so her two texts come before Ben's.
        assertTrue(waitFor { texts(list(activity)) == listOf("Clara Jansen", "Hello Clara", "Ben Okafor", "Hi Anna") })
        assertEquals(listOf<String>(), stub(activity))
        tap(list(activity), "Ben Okafor")
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        val person = chat.getSerializableExtra(ChatActivity.EXTRA_PERSON) as BasicProfile
        // Ben was created with an empty interest list, so the profile passed to the chat carries
        // size 0 rather than null. Pairing id and size reports both in one failure.
        assertEquals(ben.id to 0, person.id to person.interests?.size)
    }

    @Test
    fun unreadIsBoldUntilOpenedAndPushMovesDialogUp() {
        val me = me()
        val ben = user("1002")
        val clara = user("1003")
        send(ben, me, "Hi Anna")
        send(clara, me, "Hello Anna")
        val activity = messagesTab()
        assertTrue(waitFor { texts(list(activity)).firstOrNull() == "Clara Jansen" })
        assertTrue(bold(activity, "Ben Okafor") && bold(activity, "Clara Jansen"))
        tap(list(activity), "Ben Okafor")
        // getDialogs returns a task, and waiting before reading result gives the locally stored
        // dialog with Ben. Its unread count must already be zero right after the tap.
        assertEquals(0, StorageManager.getDialogs(null).apply { waitForCompletion() }.result.first { it.companionId == ben.id }.unreadCount)
        // The chat opens over the list, tells the server the dialog is read, and closes again.
        val main = started.last().pause().stop()
        Robolectric.buildActivity(ChatActivity::class.java, shadowOf(activity).nextStartedActivity).setup().also {
            // The server's /alldata reply must list no dialog that has a positive unreadCount and
            // whose JSON text contains Ben's id.
            assertTrue(waitFor { call(me, "GET", "/alldata").asJsonObject["dialogs"].asJsonArray.none { it.asJsonObject["unreadCount"].asInt > 0 && "$it".contains(ben.id) } })
        }.pause().stop().destroy()
        main.restart().resume()
        assertTrue(waitFor { !bold(activity, "Ben Okafor") })
        assertTrue(bold(activity, "Clara Jansen"))

        // send returns the server's stored message object, and push hands it to the receiver in
        // the shape of a push.
        push(send(ben, me, "Are you there?"))
        assertTrue(waitFor { texts(list(activity)).take(2) == listOf("Ben Okafor", "Are you there?") })
        assertTrue(bold(activity, "Ben Okafor"))
    }

    @Test
    fun searchFiltersByNameIgnoringAccents() {
        // The server's directory with one more account, whose name carries accents.
        val data = Files.createTempDirectory("jobs6").toFile()
        File("stubs/server/data").copyRecursively(data)
        val accounts = File(data, "accounts.json")
        // Inserts the new account at the first "[" in the copied file, making it the first element
        // of that array and leaving the rest unchanged.
        accounts.writeText(accounts.readText().replaceFirst("[", """[{"facebookId": "1099", "name": "Zoë Åberg"},"""))
        // The old port is reused, so requests the app already aims at that port reach the
        // replacement server.
        val port = server.port
        server.stop()
        server = ApiServer(data).also { it.start(port) }

        val me = me()
        send(user("1002"), me, "Hi")
        send(user("1099"), me, "Hej")
        val activity = messagesTab()
        // Four texts are two dialogs, each with a name and a message.
        assertTrue(waitFor { texts(list(activity)).size == 4 })
        // The search view belongs to the one DialogsFragment among the main fragment's children;
        // single throws if there are none or several.
        val search = (activity.fragmentManager.findFragmentById(android.R.id.content) as MainFragment)
                .childFragmentManager.fragments.filterIsInstance<DialogsFragment>().single().searchView!!
        // A lower-case query without accents and only the start of the surname must still match
        // Zoë Åberg.
        search.setQuery("zoe ab", false)
        assertTrue(waitFor { texts(list(activity)) == listOf("Zoë Åberg", "Hej") })
        // Upper case with accents matches the same single dialog.
        search.setQuery("ZOË Å", false)
        assertTrue(waitFor { texts(list(activity)) == listOf("Zoë Åberg", "Hej") })
        // An empty query brings both dialogs back.
        search.setQuery("", false)
        assertTrue(waitFor { texts(list(activity)).size == 4 })
        data.deleteRecursively()
    }

    @Test
    fun withoutDialogsTheNoMessagesStubShows() {
        signIn()
        val activity = messagesTab()
        // The stub is read only after the refresh spinner stops, so it reflects the finished load
        // and not the state before it.
        assertTrue(waitFor { !activity.findViewById<SwipeRefreshLayout>(R.id.dialogFragmentPullToRefresh).isRefreshing })
        assertEquals(listOf("No conversations yet. Say hello to someone nearby!"), stub(activity))
    }
}

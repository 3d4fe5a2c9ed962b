/*
 * Drives the Communities tab of the main screen through Robolectric: the topic listing, joining a
 * community through its join page and the manager's chat, the manager's decision, the community
 * screen and leaving it. Each helper builds the next activity from the intent the previous screen
 * started, so queued starts are peeked or taken in the order the screens open them. Other users
 * act through server calls, and their results reach the app as a push handed straight to the GCM
 * receiver. The main screen's controller is kept in a field so tests can pause and resume it
 * before checking that the list shows a new state.
 */
package com.renrerio.skills.community

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.astuetz.PagerSlidingTabStrip
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.AppTest
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.network.GcmBroadcastReceiver
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.activity.CommunityActivity
import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.adapter.CommunitiesAdapter
import com.renrerio.skills.ui.fragment.JoinCommunityDialogActivity
import com.tonicartos.superslim.GridSLM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class CommunitiesTest : AppTest() {
    /**
     * Set only by communitiesTab, so every test that pauses, resumes or reads the main screen must
     * go through that helper first; communityScreen does this for the tests built on it.
     */
    lateinit var main: ActivityController<MainActivity>

    /** Signed in, the main screen on its Communities tab, once the list has come. */
    private fun communitiesTab(): Activity {
        // setup() runs the main screen through create, start and resume, so its fragments are
        // attached before the tabs are looked up.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        // The tab strip can appear after setup returns, so wait for it before tapping the third
        // tab, at index 2.
        waitFor { activity.findViewById<View>(R.id.mainFragmentTabs) != null }
        (activity.findViewById<PagerSlidingTabStrip>(R.id.mainFragmentTabs)).getTab(2).performClick()
        // The "Communities Nearby" header inside the list is the sign that the communities have
        // loaded, not just that the list view exists.
        assertTrue(waitFor { activity.findViewById<View>(R.id.communitiesFragmentList)?.let { "Communities Nearby" in texts(it) } == true })
        return activity
    }

    /**
     * Looked up anew on each call instead of being cached, so later checks read whatever list the
     * screen shows at that moment.
     */
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.communitiesFragmentList)

    private fun row(activity: Activity, text: String) = rowOf(list(activity), text)

    /** Taps [name] in the list; the join page it opens, with the intent that opened it. */
    private fun joinPage(activity: Activity, name: String): JoinCommunityDialogActivity {
        row(activity, name).performClick()
        // Only peeked, so the start stays queued for finishJoinPage to take together with its
        // request code.
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val started = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The page is built from the exact intent the list started, as the system would, so it
        // sees the same extras.
        return Robolectric.buildActivity(JoinCommunityDialogActivity::class.java, started).setup().get()
    }

    /** Hands the join page's result back to the main screen, as the system does when it finishes. */
    private fun finishJoinPage(activity: Activity, page: Activity) {
        // Takes the for-result start that joinPage only peeked, so the next test step does not
        // find it again.
        val forResult = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the same start, in the list of all starts
        // A result only counts once the page has finished itself, so a page that stays open fails
        // here rather than later.
        assertTrue(page.isFinishing)
        // Delivers the page's result code and data to the main screen's onActivityResult under the
        // request of that start.
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    /** Joins Chess Circle from the list as a user does; the manager's chat that the join opens. */
    private fun joinChess(activity: Activity): ChatActivity {
        val page = joinPage(activity, "Chess Circle")
        val web = page.findViewById<WebView>(R.id.joinCommunityDialogFragmentWebview)
        // The description comes into the WebView through loadDataWithBaseURL, so the check reads
        // the last data the shadow recorded.
        assertTrue(waitFor { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("We meet every Tuesday evening") == true })
        // The label is checked because the same page shows "Ok" when opened only for information,
        // as the last test asserts.
        page.findViewById<Button>(R.id.joinCommunityDialogFragmentAccept).apply { assertEquals("Join Community", text) }.performClick()
        finishJoinPage(activity, page)
        // The chat starts only once the main screen has handled the join result, so wait for it
        // rather than reading the queue at once.
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val chatIntent = shadowOf(activity).nextStartedActivity
        assertEquals("c-chess", chatIntent.getStringExtra(ChatActivity.EXTRA_COMMUNITY_ID))
        // The chat partner is the community's manager, passed as a serialized profile extra.
        assertEquals("Marta Lindqvist", (chatIntent.getSerializableExtra(ChatActivity.EXTRA_PERSON) as BasicProfile).name)
        return Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
    }

    /** The manager decides on my request; the status message comes to the app as its push. */
    private fun managerDecides(status: String) {
        // User 2001 acts as the manager of c-chess and sets my membership status on the server.
        val manager = user("2001")
        // The server answers with the status message, which is then sent to the app as the body of
        // a push.
        val message = call(manager, "POST", "/manager/community/c-chess/member/${MyProfile.data.id}/status", """{"status":"$status"}""")
        // The receiver is called directly with type "message" and the JSON text, standing in for a
        // push from the network.
        Robolectric.buildService(GcmBroadcastReceiver::class.java).create().get().onMessageReceived("gcm", Bundle().apply {
            putString("type", "message"); putString("json", message.toString())
        })
    }

    /** The row of a RecyclerView stand-in (rows in one column) that shows [text]. */
    private fun rowOf(list: RecyclerView, text: String): View {
        // Treats the list's first child as the group that holds every row; first throws
        // NoSuchElementException when no row shows the text.
        val rows = list.getChildAt(0) as ViewGroup
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { text in texts(it) }
    }

    /** A second of frames: the clock moves on and the list computes its scroll, as drawing does. */
    private fun frames(list: RecyclerView) = repeat(60) {
        // 60 steps of 16 ms move the clock about 960 ms, and computeScroll after each lets a
        // running smooth scroll advance as it would per frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        list.computeScroll()
    }

    /** The options menu as the framework builds and prepares it. */
    private fun menu(activity: Activity) = RoboMenu(activity).also { activity.onCreateOptionsMenu(it); activity.onPrepareOptionsMenu(it) }

    @Test
    fun communitiesTabListsByTopicAndSupportOpensChat() {
        signIn()
        val activity = communitiesTab()
        // Each topic header is followed by its communities, and a community under two topics
        // appears twice, as Photo Walks does under Outdoors and Arts.
        assertEquals(listOf("Communities Nearby", "Games", "Chess Circle", "Board Game Guild", "Outdoors", "Trail Runners", "Photo Walks",
                "Arts", "Photo Walks", "Contact community support"), texts(list(activity)))
        // the support row lies in the section of the header above it
        val adapter = list(activity).adapter as CommunitiesAdapter
        val last = adapter.itemCount - 1
        val holder = adapter.onCreateViewHolder(list(activity), adapter.getItemViewType(last)).also { adapter.onBindViewHolder(it, last) }
        // In GridSLM, firstPosition is the adapter position of the section's header, so for a last
        // item at position n the header is expected at n - 1.
        assertEquals(last - 1, (holder.itemView.layoutParams as GridSLM.LayoutParams).firstPosition)
        // The click goes to the button inside the support cell, not to the row itself.
        row(activity, "Contact community support").findViewById<View>(R.id.communitiesSupportCellButton).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("Community Support", (chat.getSerializableExtra(ChatActivity.EXTRA_PERSON) as BasicProfile).name)
    }

    @Test
    fun joiningOpensTheManagersChatWithThePendingStatus() {
        signIn()
        val activity = communitiesTab()
        val chat = joinChess(activity)
        assertTrue(waitFor { "Asked to join Chess Circle" in texts(chat.log) })
        // After the join, the list leads with a "Pending Requests" section holding the requested
        // community.
        assertTrue(waitFor { texts(list(activity)).take(2) == listOf("Pending Requests", "Chess Circle") })
    }

    @Test
    fun backOrUpOnTheJoinPageSendsNothing() {
        val myId = signIn()
        // A handle on my own session, so the test can ask the server directly for my state in
        // Chess Circle.
        val me = User(AppBase.config.appToken!!, myId)
        val activity = communitiesTab()
        val up = joinPage(activity, "Chess Circle")
        // android.R.id.home is the Up item of the action bar.
        up.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        finishJoinPage(activity, up)
        val back = joinPage(activity, "Chess Circle")
        back.onBackPressed()
        finishJoinPage(activity, back)
        // The condition never holds, so this only waits out the limit given.
        waitFor(1000) { false } // time for any request to go
        // Neither way out of the page may start the manager's chat.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val chess = call(me, "GET", "/community/list").asJsonObject["communities"].asJsonArray.map { it.asJsonObject }.first { it["id"].asString == "c-chess" }
        // The server still reports state "none", so no join request was sent by either exit.
        assertEquals("none", chess["state"].asString)
    }

    @Test
    fun managersDecisionArrivesInTheChatAndJoinedOpensTheCommunity() {
        signIn()
        val activity = communitiesTab()
        val chat = joinChess(activity)
        assertTrue(waitFor { "Asked to join Chess Circle" in texts(chat.log) })
        // The decision arrives as a push while the chat is open, and the chat's log must pick it
        // up.
        managerDecides("joined")
        assertTrue(waitFor { "Welcome to Chess Circle!" in texts(chat.log) })
        // Only a status row for a decision of "joined" carries the "Joined" label.
        assertTrue("Joined" in texts(rowOf(chat.log, "Welcome to Chess Circle!")))
        rowOf(chat.log, "Welcome to Chess Circle!").performClick()
        assertTrue(waitFor { shadowOf(chat).peekNextStartedActivity() != null })
        assertEquals(CommunityActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // Opening the community from the status row also finishes the chat.
        assertTrue(chat.isFinishing)
        // Back on the list, the community is mine and opens its screen
        main.pause().resume()
        // After the resume, the community has moved into a "My Communities" section at the top.
        assertTrue(waitFor { texts(list(activity)).take(2) == listOf("My Communities", "Chess Circle") })
        row(activity, "Chess Circle").performClick()
        assertEquals(CommunityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Me and Ben members of Chess Circle, Ben's message to me in it; the community screen opened from the list. */
    private fun communityScreen(): CommunityActivity {
        val myId = signIn()
        val me = User(AppBase.config.appToken!!, myId)
        val manager = user("2001")
        val ben = user("1002")
        // For each of us the join request is posted before the manager's status, so each status
        // change has a request to act on.
        for (u in listOf(me, ben)) {
            call(u, "POST", "/community/c-chess/join", """{"join":true}""")
            call(manager, "POST", "/manager/community/c-chess/member/${u.id}/status", """{"status":"joined"}""")
        }
        // The message is scoped to the community by its communityId, so it shows in the community
        // screen's messages tab.
        call(ben, "POST", "/chat/message", """{"recipientId":"${me.id}","text":"See you on Tuesday","communityId":"c-chess"}""")
        val activity = communitiesTab()
        // The server-side membership has to reach the list before the row can open the community
        // screen.
        assertTrue(waitFor { texts(list(activity)).take(2) == listOf("My Communities", "Chess Circle") })
        row(activity, "Chess Circle").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CommunityActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CommunityActivity::class.java, intent).setup().get()
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    fun communityScreenShowsMembersMessagesAndInfo() {
        val screen = communityScreen()
        assertEquals("Chess Circle", screen.title)
        // The first tab lists the members, the manager Marta included.
        assertTrue(waitFor { texts(screen.viewPager).containsAll(listOf("Marta", "Ben")) })
        screen.tabs.getTab(1).performClick()
        assertTrue(waitFor { texts(screen.viewPager).containsAll(listOf("See you on Tuesday", "Welcome to Chess Circle!")) })
        // A second tap on the tab scrolls its list back to the top (the screen is short enough to scroll)
        val dialogs = screen.viewPager.findViewById<RecyclerView>(R.id.dialogFragmentDialogs)
        // Frames before scrolling let the list lay out its rows, so the scroll has content to move
        // over.
        frames(dialogs)
        dialogs.scrollTo(0, 1000)
        // Proves the list actually moved, so the check after the second tap is not trivially true.
        assertTrue(dialogs.scrollY > 0)
        screen.tabs.getTab(1).performClick()
        frames(dialogs)
        // The second tap on the already selected tab scrolled the list back to its top over the
        // following frames.
        assertEquals(0, dialogs.scrollY)
        screen.tabs.getTab(2).performClick()
        assertTrue(waitFor { "Marta" in texts(screen.viewPager) })
        val web = screen.viewPager.findViewById<WebView>(R.id.communityInfoFragmentWebview)
        // The info tab shows the community's meeting details through loadDataWithBaseURL.
        assertTrue(waitFor { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("Tuesdays 19:00, Corner Cafe.") == true })
    }

    @Test
    fun leavingAsksFirstThenClosesAndTheCommunityIsNoLongerMine() {
        val screen = communityScreen()
        shadowOf(screen).clickMenuItem(R.id.menuCommunityLeave)
        // The negative button cancels the leave dialog, and the screen must stay open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(screen.isFinishing)
        shadowOf(screen).clickMenuItem(R.id.menuCommunityLeave)
        // The positive button confirms, and the screen closes once leaving is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { screen.isFinishing })
        main.pause().resume()
        // With no community of mine left, the list leads with "Communities Nearby" again.
        assertTrue(waitFor { texts(list(main.get())).first() == "Communities Nearby" })
    }

    @Test
    fun managersChatShowsStatusRowsAndOffersCommunityInfoWhilePending() {
        signIn()
        val activity = communitiesTab()
        val chat = joinChess(activity)
        assertTrue(waitFor { "Asked to join Chess Circle" in texts(chat.log) })
        val pending = rowOf(chat.log, "Asked to join Chess Circle")
        assertFalse("Joined" in texts(pending))
        pending.performClick() // only a "joined" status opens anything
        // While my request is pending, the chat's menu offers the community's info.
        assertTrue(menu(chat).findItem(R.id.menuCommunityInfo).isVisible)
        shadowOf(chat).clickMenuItem(R.id.menuCommunityInfo)
        assertTrue(waitFor { shadowOf(chat).peekNextStartedActivity() != null })
        val info = Robolectric.buildActivity(JoinCommunityDialogActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // Opened from the chat, the join page shows "Ok" instead of "Join Community".
        assertEquals("Ok", info.findViewById<Button>(R.id.joinCommunityDialogFragmentAccept).text)
        // Opening the info starts nothing else.
        assertEquals(null, shadowOf(chat).nextStartedActivity)

        // Declined: the row, and the chat opened again once the list knows it still offers the info
        managerDecides("rejected")
        assertTrue(waitFor { "The request to join Chess Circle was declined" in texts(chat.log) })
        assertFalse("Joined" in texts(rowOf(chat.log, "The request to join Chess Circle was declined")))
        main.pause().resume()
        // After the rejection the list drops its "Pending Requests" section.
        assertTrue(waitFor { "Pending Requests" !in texts(list(activity)) })
        // A fresh chat built from the same intent reflects what the list now knows, unlike the one
        // already open.
        val again = Robolectric.buildActivity(ChatActivity::class.java, chat.intent).setup().get()
        assertTrue(menu(again).findItem(R.id.menuCommunityInfo).isVisible)

        // A member is not offered it
        managerDecides("joined")
        main.pause().resume()
        assertTrue(waitFor { "My Communities" in texts(list(activity)) })
        // Built fresh once more, the chat of a member hides the info item.
        assertFalse(menu(Robolectric.buildActivity(ChatActivity::class.java, chat.intent).setup().get()).findItem(R.id.menuCommunityInfo).isVisible)
    }
}

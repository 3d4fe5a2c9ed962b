/*
 * Runs a one-to-one chat screen with a single person. It loads that person from the launch extras
 * or from the network, shows the locally stored messages, and then refreshes history from the
 * server. It also sends text and venue messages, shows nearby venues in a pager, and offers a
 * greeting pane when the chat is empty. After the person is known, onPersonLoaded must run before
 * any method that dereferences person with !!. History polling is driven by a Handler: onResume
 * posts it, the isUpdaterEnabled flag gates it and onPause cancels it. The state shared across
 * methods is person, communityId, community, selectedItem and the lazily inflated panes.
 */
package com.renrerio.skills.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.meldevel.base.R
import com.meldevel.common.CommunityStatus
import com.meldevel.common.UserRoles
import com.renrerio.skills.AppBase
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.DbDialog
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.ResponseMessage
import com.renrerio.skills.entity.ResponseMessages
import com.renrerio.skills.entity.ResponseOk
import com.renrerio.skills.entity.ResponseVenues
import com.renrerio.skills.entity.UserMessage
import com.renrerio.skills.entity.Venue
import com.renrerio.skills.message.NEW_MESSAGE
import com.renrerio.skills.message.SEND_MESSAGE_VENUE
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.or
import com.renrerio.skills.misc.toUiThread
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.GreetsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.storage.PendingMessages
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.storage.VenueStorage
import com.renrerio.skills.storage.dialogDAO
import com.renrerio.skills.storage.messageDAO
import com.renrerio.skills.storage.communityDAO
import com.renrerio.skills.ui.adapter.ChatAdapter
import com.renrerio.skills.ui.component.InterestsSectionView
import com.renrerio.skills.ui.component.loadUserpicInto
import com.renrerio.skills.ui.fragment.JoinCommunityDialogActivity
import com.renrerio.skills.ui.fragment.VenueFragment
import com.renrerio.skills.ui.notifications.Notifications
import com.squareup.picasso.Picasso

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.Date

import kotlin.properties.Delegates

import retrofit.RetrofitError

import vc.rux.kotan.LazyView
import vc.rux.kotan.animationListener
import vc.rux.kotan.isVisible
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastLong
import vc.rux.kotan.toastShort

class ChatActivity : BaseActivity() {


    companion object {

        val EXTRA_MESSAGES = "messages"
        val EXTRA_PERSON = "person"

        /**
         * Read only when EXTRA_PERSON is absent; it then becomes personId's backing value and the
         * profile is fetched over the network.
         */
        val EXTRA_USER_ID = "userId"
        val EXTRA_COMMUNITY_ID = "communityId"

        /**
         * Read by onBackPressed with a default of false, so callers must set it explicitly to get
         * the plain back navigation.
         */
        val EXTRA_NORMAL_BACK_BEHAVIOR = "isNormalBackBehavior"



        /**
         * A null communityId is still put as an extra, and onCreate reads it back as null, which
         * makes loadCommunity fall back to the manager lookup.
         */
        fun factory(activity: Activity, person: BasicProfile, communityId: String? = null) =
                Intent(activity, ChatActivity::class.java)
                        .putExtra(ChatActivity.EXTRA_PERSON, person)
                        .putExtra(ChatActivity.EXTRA_COMMUNITY_ID, communityId)

    }


    val TAG: String = javaClass.simpleName

    val log: RecyclerView by LazyView(R.id.chatLog)

    val sendButton: View by LazyView(R.id.chatSend)

    val eventsButton: View by LazyView(R.id.chatEvents)

    val message: EditText by LazyView(R.id.chatMessage)


    val greetPaneStubView: ViewStub  by LazyView(R.id.chatActivityGreetPaneStub)

    val venuesStubView: ViewStub  by LazyView(R.id.chatActivityVenuesStub)

    val clipboard: ClipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }


    val locService by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    val chatAdapter: ChatAdapter by lazy { ChatAdapter(this) }

    val inputManager by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    val handler = Handler()

    /**
     * Checked by updaterExecutor each time it runs, not when it is posted; onResume sets it to
     * true and onPause sets it to false.
     */
    var isUpdaterEnabled = true

    /**
     * Inflated with no parent and installed as the action bar's custom view in onCreate; its name
     * and userpic children are filled in by bindPersonToUI.
     */
    val actionbarView by lazy { layoutInflater.inflate(R.layout.chat_actionbar_view, null, false) }

    val actionbarViewName: TextView by lazy { actionbarView.findViewById(R.id.chatActionbarViewName) as TextView }

    val actionbarViewUserpic: ImageView by lazy { actionbarView.findViewById(R.id.chatActionbarViewUserpic) as ImageView }


    /**
     * The loaded person's id wins over the stored field. Before the profile arrives, the value set
     * from EXTRA_USER_ID is returned. For example, with the field "u1" and person null the result
     * is "u1"; once a person with id "u2" is loaded the result is "u2".
     */
    var personId: String = ""
        get() = person?.id ?: field


    /**
     * Looked up on each use, so a dialog stored after the chat opened is found too.
     */
    val dialog: DbDialog?
        get() = dialogDAO.findByCompanionId(personId)


    /**
     * The isEnabled guard makes taps and Enter presses do nothing while blockUserInput(true) holds
     * during a send, so a second request cannot start. Only a zero-length text is rejected; text
     * made of spaces is sent.
     */
    private val onSendMessage = {
        if (message.isEnabled) {
            val txt = message.text.toString()
            if (txt.isEmpty()) {
                toastLong(this, "Text should not be empty")
            } else {
                AnalyticsTracker.sendEvent("Chat - send message")
                doSendMessage(txt)
            }
        }
    }




    /**
     * Starts as an empty list and is replaced by loadVenues' response. Assignments pass through
     * ChatActivityVenuesObservable, which receives this activity. Readers use orEmpty() because
     * the type allows null.
     */
    private var venuesNearby: List<Venue>? by ChatActivityVenuesObservable(arrayListOf(), this)


    /**
     * Posted by onResume and scheduleUpdate; each run performs one loadHistory.
     */
    private val updaterExecutor: Runnable = Runnable {
        if (isUpdaterEnabled) {
            loadHistory()
        }
    }


    /**
     * Read state is reset for every broadcast, including ones for other chats, before the sender
     * check. Only messages whose userId1 equals the open person's id are appended. A visible
     * greeting pane is hidden, because the chat is no longer empty.
     */
    val newMessageReceiver = NEW_MESSAGE.broadcastReceiver(this) {
        // handle only own chat
        sendReadLatest()
        if (it.userId1 == person?.id) {
            processNewMessage(it)
            if (greetPane?.isVisible() ?: false) {
                greetPane?.setVisibility(false)
            }
        }
    }


    /**
     * Registered and unregistered together with newMessageReceiver in onStart and onStop.
     */
    val sendVenueReceiver = SEND_MESSAGE_VENUE.broadcastReceiver(this, SendVenueReceiver(this))


    /**
     * Stays null until showGreetPane inflates the stub; a non-null value also marks the stub as
     * already used.
     */
    var greetPane: View? = null

    var person: BasicProfile? = null

    /**
     * Found in loadCommunity; its presence decides whether the community-info menu item can act.
     */
    var community: DbCommunity? = null

    /**
     * Passed with every send request. When it is non-null, showGreetPane shows nothing.
     */
    var communityId: String? = null

    var longPressedMessage: DbMessage? = null

    /**
     * Set by the long-click handler right before the context menu opens; the two context-menu
     * callbacks read it.
     */
    var selectedItem: ChatAdapter.AbstractChatItem? = null




    /**
     * initUI runs before the extras are checked, so listeners and the adapter exist even when the
     * profile still has to be fetched. The custom action bar view is installed before
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar.displayOptions = ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP
        actionBar.setCustomView(actionbarView, ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(R.layout.chat_activity)
        initUI()
        val e = intent.extras
        // launched without user info
        if (e == null) {
            throw IllegalArgumentException("Activity must be launched with person profile!")
        }

        // A missing key yields null, which means a plain chat with no community.
        communityId = e.getString(EXTRA_COMMUNITY_ID)

        // With a profile in the extras the chat starts at once; otherwise personId is set and the
        // screen waits for the network.
        person = e.get(EXTRA_PERSON) as BasicProfile?
        if (person == null) {
            personId = e.getString(EXTRA_USER_ID)
            loadPersonProfile(personId)
        } else {
            onPersonLoaded()
        }
    }



    /**
     * Until bindPersonToUI runs, the title shows a loading text. A failed fetch reports the error
     * and closes the screen, because nothing here works without a person.
     */
    private fun loadPersonProfile(userId: String) {
        actionBar.title = "Loading..."
        NetworkFacade.fullProfile(userId, false) { err, user ->
            if (err != null) {
                handleError(err)
                finish()
            } else {
                person = user

                // Registers this chat with Screen only when Screen.isInChatUndefined() reports so;
                // onResume may already have set it from a null person.
                if (Screen.isInChatUndefined()) {
                    Screen.setChatWith(personId)
                }

                onPersonLoaded()
            }
        }
    }

    /**
     * Order matters: cached messages appear first, and the network refresh then replaces them.
     * bindPersonToUI enables input only after that. loadCommunity comes last, because it reads
     * person.role.
     */
    private fun onPersonLoaded() {
        loadCachedHistory()
        loadHistory()
        bindPersonToUI()
        loadVenues()
        loadCommunity()
    }

    /**
     * An explicit communityId takes priority. Otherwise, for a manager, the community is found by
     * manager id and its id is adopted, so later sends carry it. The menu is refreshed only when a
     * community was found.
     */
    private fun loadCommunity() {
        if (communityId != null) {
            community = communityDAO.findByRemoteId(communityId!!)
        } else if (person?.role == UserRoles.MANAGER.id) {
            community = communityDAO.findByManagerId(person!!.id)
            communityId = community?.communityId
        }

        if (community != null) {
            onCommunityLoaded()
        }
    }

    private fun onCommunityLoaded() {
        invalidateOptionsMenu()
    }


    /**
     * Plays the shaking animation on the venues button; the call comes from outside this class.
     */
    internal fun doBlinkVenueButton() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.shaking_animatioon)
        eventsButton.startAnimation(animation)
    }


    /**
     * Uses only the last known network-provider location and makes no fresh fix. With no location,
     * the method returns and venuesNearby keeps its previous value.
     */
    private fun loadVenues() {
        val loc: Location? = locService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (loc == null) {
            Log.i(TAG, "loadVenues() got no location")
            return
        }

        // VenuesStorageUpdater runs as the pre-response step, before onResponse assigns the list,
        // which puts the venues into storage before the panel shows them.
        AsyncRequest<ResponseVenues>()
                .onExec(VenuesRequest(loc))
                .onPreResponse(VenuesStorageUpdater)
                .onError { err ->
                    handleError(err)
                }
                .onResponse {
                    venuesNearby = it.venues
                }.query()
    }


    var venuesView: View? = null


    /**
     * The stub can be inflated once, so the inflated root is kept in venuesView and reused. A new
     * pager adapter is built on every call, so the pages always match the list passed in. With
     * canSend false the fragments are created for viewing only.
     */
    fun showVenuesPanel(
            list: List<Venue>,
            canSend: Boolean = false
    ) {
        venuesView = venuesView or { venuesStubView.inflate() }
        venuesView?.let {
            it.setVisibility(true)
        }




        venuesView!!.let { root ->
            val adapter = object : FragmentStatePagerAdapter(fragmentManager) {
                override fun getCount() = list.size

                override fun getItem(position: Int): Fragment = VenueFragment.newInstance(list[position], canSend)
            }

            // prepare views for pager
            val pager = root.findViewById(R.id.chatVenuesPaneFragmentPager) as ViewPager
            pager.adapter = adapter
            // Left and right arrow views; their visibility is driven by onPageSelected.
            val nav = Pair<View, View>(
                    root.findViewById(R.id.chatVenuesPaneGoLeft),
                    root.findViewById(R.id.chatVenuesPaneGoRight)
            )
            val title = root.findViewById(R.id.chatVenuesPaneFragmentTitle) as TextView

            // keeps the header and navigation buttons in sync with the current page
            val pageListener = object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // For a list of 3: position 0 hides the left arrow and shows the right one,
                // position 1 shows both, and position 2 hides the right one. An empty list gives a
                // null title and hides both, since 0 > 0 and 0 < -1 are both false.
                override fun onPageSelected(position: Int) {
                    title.text = list.getOrNull(position)?.name
                    nav.first.setVisibility(position > 0)
                    nav.second.setVisibility(position < adapter.count - 1)
                }
            }
            pager.setOnPageChangeListener(pageListener)
            // Called by hand because setting the listener does not fire for the page already
            // shown, and the title and arrows would otherwise stay stale.
            pageListener.onPageSelected(pager.currentItem)
            nav.first.onClick { pager.currentItem = pager.currentItem - 1 }
            // The bound check stops a tap from moving past the last page.
            nav.second.onClick {
                if (pager.currentItem < adapter.count - 1) {
                    pager.currentItem = pager.currentItem + 1
                }
            }
            root.setVisibility(true)
        }
    }



    /**
     * Returns the view that had focus, or null if none did; the callers here ignore the result.
     */
    private fun hideKeyboard(): View? {
        return if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            currentFocus
        } else {
            null
        }
    }


    private fun initUI() {
        sendButton.onClick { onSendMessage() }

        // Opens the panel with sending allowed. It also counts how often the panel was shown and
        // sends that count, with the venue count, to analytics.
        eventsButton.onClick {
            // open browsing for venues UI
            hideKeyboard()
            showVenuesPanel(venuesNearby.orEmpty(), canSend = true)
            Attention.venuesShown += 1
            AnalyticsTracker.sendEvent("Chat - open venues list",
                    "venuesAmount", venuesNearby.orEmpty().size,
                    "venuesShownTimes", Attention.venuesShown)
        }
        // A send fires when the action id matches the configured send id, or when a hardware Enter
        // key goes down. Returning true consumes the event, so Enter does not also insert a
        // newline. An Enter key-up falls into the false branch.
        message.setOnEditorActionListener { v, actionId, event ->
            if (actionId !=  resources.getInteger(R.integer.chatSendActionId)
                && (event == null || event.keyCode != KeyEvent.KEYCODE_ENTER || event.action != KeyEvent.ACTION_DOWN)) {
                false
            } else {
                onSendMessage()
                true
            }
        }
        // The profile screen opens only when the person's role is null or empty.
        actionbarView.onClick {
            // for user
            if (person?.role == null || person!!.role!!.isEmpty()) {
                startActivityCompat(
                        Intent(this, ProfileActivity::class.java).putExtra(ProfileActivity.EXTRA_PERSON, person))
            }
        }

        log.layoutManager = LinearLayoutManager(this)
        log.adapter = chatAdapter

        chatAdapter.onMessageItemClick = ChatItemClickAction(this)


        // Remembers the pressed item before opening the menu, because onCreateContextMenu and
        // onContextItemSelected read it from selectedItem.
        chatAdapter.onMessageItemLongClick = {
            if (it is ChatAdapter.AbstractChatItem) {
                selectedItem = it
                openContextMenu(log)
            }
            true
        }
        // Needed so openContextMenu(log) builds a menu through onCreateContextMenu.
        registerForContextMenu(log)
    }

    /**
     * A venue already cached in VenueStorage is shown as a one-page panel without a send button;
     * otherwise ShowVenueAction is created and invoked.
     */
    fun showVenue(venueId: String) {
        // show new panel with mini-description of venue with venue and button-to-details
        VenueStorage.get(venueId)?.let { venue ->
            showVenuesPanel(arrayListOf(venue))
        } ?: run {
            //process venue fallback
            Log.w(TAG, "Venue $venueId is not available")
            ShowVenueAction(this, venueId)()
        }
    }




    /**
     * The text is saved in PendingMessages before the request, so a draft survives leaving the
     * screen mid-send and onResume can restore it. The draft is cleared only in the pre-response
     * step after the server accepts it. Input stays disabled until onFinish.
     */
    private fun doSendMessage(txt: String) {
        PendingMessages.set(personId, txt)

        blockUserInput(true)
        AsyncRequest<ResponseMessage>()
                .onExec {
                    API.instance.sendMessageText(personId, txt, communityId)
                }

                .onPreResponse {
                    // Storing the message locally here keeps the database in step before
                    // onResponse appends it to the list.
                    messageDAO.insertNew(DbMessage(it.message))
                    PendingMessages.reset(personId)
                    dialog?.let { StorageManager.resetDialogUnreadCount(it) }
                }

                .onError {
                    // Network-kind Retrofit failures get a short toast that keeps the typed text;
                    // all other errors go to handleError.
                    if (it is RetrofitError && it.getKind() == RetrofitError.Kind.NETWORK) {
                        toastShort(this, "Can't send message due network issue. Please check your internet connection")
                    } else {
                        handleError(it)
                    }
                }

                .onResponse {
                    // The box is cleared only on success, so failed text stays editable.
                    message.setText("")
                    processNewMessage(it.message)
                }

                .onFinish { afterSendAnyMessage() }
                .query()
    }




    /**
     * Appends one message to the adapter and scrolls smoothly to it.
     */
    private fun processNewMessage(msg: UserMessage) {
        chatAdapter.add(DbMessage(msg))
        scrollToBottom(true)
    }



    /**
     * Reads true only when the animator is a SimpleItemAnimator with change animations on; a null
     * animator or another animator type reads false. The setter changes nothing in those cases.
     */
    var listAnimations : Boolean
        get () {
            return with(log.getItemAnimator()) {
                if ((this == null) ||
                        (this is SimpleItemAnimator)) {
                    val animator = log.getItemAnimator() as? SimpleItemAnimator
                    (animator?.supportsChangeAnimations == true)
                } else {
                    false
                }
            }
        }
        set(value) {
            with(log.getItemAnimator()) {
                if ((this == null) ||
                        (this is SimpleItemAnimator)) {
                    val animator = log.getItemAnimator() as? SimpleItemAnimator
                    animator?.setSupportsChangeAnimations(value)
                }
            }
        }

    /**
     * Targets the last index, itemCount - 1, so with 10 items position 9 is scrolled into view.
     */
    private fun scrollToBottom(smooth: Boolean = true) {
        if (smooth) {
            log.smoothScrollToPosition(log.adapter.itemCount - 1)
        } else {
            log.scrollToPosition(log.adapter.itemCount - 1)
        }
    }


    /**
     * Follows the same pattern as doSendMessage, but the text box is left as is. A success still
     * resets PendingMessages for this person, which discards any stored draft.
     */
    internal fun doSendVenueMessage(venueId: String, alternativeText: String) {
        blockUserInput(true)
        AsyncRequest<ResponseMessage>()
                .onExec {
                    API.instance.sendMessageVenue(personId, venueId, alternativeText, communityId)
                }
                .onPreResponse {
                    messageDAO.insertNew(DbMessage(it.message))
                    PendingMessages.reset(personId)
                    dialog?.let { StorageManager.resetDialogUnreadCount(it) }
                }

                .onError {
                    if (it is RetrofitError && it.getKind() == RetrofitError.Kind.NETWORK) {
                        toastShort(this, "Can't send venue information due network issue. Please check your internet connection")
                    } else {
                        handleError(it)
                    }
                }

                .onResponse {
                    processNewMessage(it.message)
                }

                .onFinish { afterSendAnyMessage() }
                .query()
    }

    /**
     * Hooked to onFinish of both send requests, so input is re-enabled whatever the outcome.
     */
    private fun afterSendAnyMessage() {
        blockUserInput(false)
    }


    /**
     * The delay is 200 ms normally and 800 ms when wasError is true (4 × 200). The only caller
     * here passes false.
     */
    protected fun scheduleUpdate(wasError : Boolean = false) {
        handler.postDelayed(updaterExecutor, (if (wasError) 4 else 1) * 200L)
    }



    /**
     * Reads every stored message for the person and collects the distinct community ids into a
     * set. For example, messages tagged "a", "a" and none give {"a"}. It looks those communities
     * up once and gives the adapter an id-to-community map. Change animations are switched off so
     * a full update does not flash rows. replaceCurrent is true when the server brought new
     * messages.
     */
    private fun loadCachedHistory(replaceCurrent: Boolean = false) {

        val messages = messageDAO.list(personId)

        val ids = messages.mapNotNullTo(hashSetOf<String>()) { it.communityId }
        val communities = communityDAO.findByRemoteIds(ids.toList())

        chatAdapter.communityList = communities.associateBy { it.communityId }

        listAnimations = false
        chatAdapter.updateAll(messages, replaceCurrent)
        scrollToBottom(false)
    }


    /**
     * lastUpdate is fixed, so each request asks for history since the epoch. Messages are written
     * to the database in the pre-response step, and the list is rebuilt from the database rather
     * than from the response.
     */
    private fun loadHistory() {
        AsyncRequest<ResponseMessages>()
                .onExec {
                    API.instance.loadHistory(personId, lastUpdate)
                }
                .onPreResponse { response ->
                    response.messages.forEach { messageDAO.insertNew(DbMessage(it)) }
                }
                .onError {
                    // Only the error path posts the next poll. A successful response does not
                    // reschedule, so polling resumes on the next onResume.
                    scheduleUpdate(false)

                    // timeout is not an error
                    if (it.cause !is SocketTimeoutException) {
                        // HTTP 304 isn't an error
                        if (it !is RetrofitError || it.response?.status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                            handleError(it)
                            return@onError
                        }
                    }

                    // if messages list is empty - show greet pane
                    if (chatAdapter.messagesCount == 0) {
                        showGreetPane()
                    }
                }

                .onResponse {
                    // The list is rebuilt from the database only when the response had messages,
                    // so an empty reply keeps the current rows and scroll position.
                    if (it.messages.isNotEmpty()) {
                        loadCachedHistory(true)
                    }
                    // if messages list is empty - show greet pane
                    if (chatAdapter.messagesCount == 0) {
                        showGreetPane()
                    }

                    // Notifications for this person are dropped, because their messages are on
                    // screen.
                    Notifications(this)
                            .cancelForUser(personId)

                    sendReadLatest()
                }
                .query()
    }




    override fun onResume() {
        super.onResume()
        // The flag is set just before the update is posted, so that posted update and later
        // retries reload history until the screen pauses.
        isUpdaterEnabled = true
        // With the person still loading, Screen is told "" here, and loadPersonProfile may set the
        // id later.
        Screen.setChatWith(person?.id ?: "")
        handler.postDelayed(updaterExecutor, 200L)
        log.requestFocus()
        hideKeyboard()
        AnalyticsTracker.reportScreenView("Chat", "with", person?.id ?: "")
        // A stored draft is restored only into an empty box, so typed text is not overwritten.
        if (message.text.toString().isEmpty()) {
            message.setText(PendingMessages.pull(person?.id ?: ""))
        }
    }


    override fun onPause() {
        super.onPause()
        // Read state goes to the server on pause only when a stored dialog exists for this person.
        if (dialog != null) {
            sendReadLatest()
        }
        Screen.leftScreen()
        Screen.setChatWith("")
        isUpdaterEnabled = false
        // Removing the callback, together with the flag, stops a queued history refresh from
        // running while paused.
        handler.removeCallbacks(updaterExecutor)
        AnalyticsTracker.reportScreenLeft("Chat")
    }

    /**
     * Resets the local unread counter first, then reports to the server. A null person sends "".
     */
    fun sendReadLatest() {
        // set particular dialog to all read
        dialog?.let { StorageManager.resetDialogUnreadCount(it) }

        NetworkFacade.sendReadLatest(person?.id ?: "")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Blocking asks for confirmation first; "yes" calls ignoreUser.
        if (item?.itemId == R.id.menuChatBlockUser) {
            AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to block this user? This action cannot be undone")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, { dialogInterface, i ->
                        ignoreUser()
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show()
        }

        // Returns false when no community has been loaded. Otherwise the join text is fetched, and
        // its continuation clears the loading state and then shows the error or opens the join
        // dialog.
        if (item?.itemId == R.id.menuCommunityInfo) {
            if (community == null) {
                return false
            }
            NetworkFacade.joinCommunityInfo(communityId!!).toUiThread()
                    .continueWith {
                        showLoading(false)

                        if (it.isFaulted) {
                            handleError(it.error)
                        } else {
                            startActivity(
                                    Intent(this, JoinCommunityDialogActivity::class.java)
                                            .putExtra(JoinCommunityDialogActivity.KEY_COMMUNITY, community)
                                            .putExtra(JoinCommunityDialogActivity.KEY_HTML, it.result.htmlData)
                                            .putExtra(JoinCommunityDialogActivity.KEY_BUTTON_NAME, "Ok")
                            )
                        }
                    }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Block is offered only when the role is null. Community info is offered only to a manager
     * whose community status is pending or rejected. onCommunityLoaded reruns this through
     * invalidateOptionsMenu.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.menuChatBlockUser)
                ?.setVisible(person?.role == null)

        menu?.findItem(R.id.menuCommunityInfo)
                ?.setVisible((person?.role == UserRoles.MANAGER.id) &&
                (arrayOf(CommunityStatus.PENDING.id, CommunityStatus.REJECTED.id)
                .contains(community?.status)))

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The menu is built from selectedItem. A message with both text and a venue gets both sets of
     * items. Venue items appear only when the venue is cached, and copy-website and copy-address
     * are hidden when that field is null.
     */
    override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)
        selectedItem?.let { selected ->
            if ((menu != null) && (view == log)) {
                menu.setHeaderTitle("Actions")

                // modify menu depending on message
                // handling 'has text' case
                if (selected.dbMessage.hasText) {
                    menuInflater.inflate(R.menu.chat_row_text, menu)
                }
                // handling 'has venue' case
                if (selected.dbMessage.hasVenue) {
                    val venueId = selected.dbMessage.venueId
                    VenueStorage.get(venueId)?.let {

                        menuInflater.inflate(R.menu.chat_row_venue, menu)

                        val webMenu = menu.findItem(R.id.menuChatRowVenueCopyWebsite)
                        webMenu.setVisible(it.contacts?.website != null)

                        val addressMenu = menu.findItem(R.id.menuChatRowVenueCopyAddress)
                        addressMenu.setVisible(it.location?.address != null)
                    }
                }
            }
        }
    }

    /**
     * When the venue is not cached or the field is null, nothing is copied. The superclass result
     * is returned in every case.
     */
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val copyIt = { text: String? ->
            clipboard.text = text
        }
        val tryCopyVenueField = { venueId: String?, field: (Venue) -> String? ->
            VenueStorage.get(venueId)?.let { copyIt(field(it)) }
        }

        selectedItem?.dbMessage?.let {
            when (item?.itemId) {
                R.id.menuChatRowTextCopy -> copyIt(it.text)
                R.id.menuChatRowVenueCopyAddress -> tryCopyVenueField(it.venueId, { venue -> venue.location?.address })
                R.id.menuChatRowVenueCopyName -> tryCopyVenueField(it.venueId, { venue -> venue.name })
                R.id.menuChatRowVenueCopyWebsite -> tryCopyVenueField(it.venueId, { venue -> venue.contacts?.website })
            }
        }
        return super.onContextItemSelected(item)
    }


    private fun ignoreUser() {
        // The progress dialog is indeterminate and blocks the screen until the request ends,
        // successfully or not.
        val progress = ProgressDialog.show(this, "Please wait", "", true)
        AsyncRequest<ResponseOk>()
                .onExec {
                    API.instance.ignore(person?.id.orEmpty())
                }

                .onError { e ->
                    Log.e(TAG, "Error while executing 'ignore user' requestI", e)

                    handleError(e)
                    progress.dismiss()
                }
                .onPreResponse {
                    // Storage is updated before onResponse closes the screen.
                    StorageManager.ignoreUser(person!!.id)
                }
                .onResponse {
                    finish()
                    progress.dismiss()
                }.query()
    }


    /**
     * Enables or disables the text box, the send button and the venues button together.
     */
    private fun blockUserInput(isBlock: Boolean) = arrayOf(message, sendButton, eventsButton)
            .forEach { it.setEnabled(!isBlock) }


    /**
     * Requires person to be set. It enables input and fills the action bar name and userpic, then
     * gives the adapter the interests both sides share.
     */
    private fun bindPersonToUI() {
        blockUserInput(false)

        Picasso.with(this).loadUserpicInto(person!!.userpic, actionbarViewUserpic)

        actionbarViewName.setText(person!!.displayName)
        chatAdapter.commonExcuseIds = sharedExcuseIds()
    }



    /**
     * Keeps the person's interests that also appear in the user's own, in the person's order. For
     * example, mine [a, b] and theirs [b, c, a] give [b, a]. A missing list on either side gives
     * an empty result.
     */
    fun sharedExcuseIds(): List<String> {
        val myInterests = MyProfile.data?.interests ?: emptyList()
        val interests = person?.interests
        return (interests ?: emptyList()).filter { myInterests.contains(it) }
    }


    val lastUpdate: Date
        get() = Date(0)


    /**
     * The receivers live only between onStart and onStop, so broadcasts that arrive while the
     * screen is stopped are not handled here.
     */
    override fun onStart() {
        super.onStart()
        newMessageReceiver.register(this)
        sendVenueReceiver.register(this)
    }

    override fun onStop() {
        super.onStop()
        newMessageReceiver.unregister(this)
        sendVenueReceiver.unregister(this)
    }


    /**
     * Plays the slide-down animation; AnimateAndHidePanelAction receives the panel as the
     * animation's listener.
     */
    fun animateAndHidePanel(view: View) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        animation.animationListener(AnimateAndHidePanelAction(view))
        view.startAnimation(animation)
    }

    fun showGreetPane() {
        // ViewStub.inflate works only once, so the pane is inflated and shown on the first call
        // only; history reloads call this again.
        if (communityId == null && greetPane == null) {
            // Greetings are refreshed over the network just before the pane first appears.
            NetworkFacade.updateGreets()

            greetPane = greetPaneStubView.inflate()
            val greetPane = greetPane!!

            // inflate interests
            val interests = greetPane.findViewById(R.id.chatGreetPaneInterests) as InterestsSectionView
            // Picking an interest fills the message box with a greeting chosen by GreetsStorage
            // for that interest, reports it to analytics and slides the pane away.
            fillSharedInterests(interests).setTitle("").onInterestClick {
                val greet = GreetsStorage.randomGreetByInterest(it)
                val text = greet?.text or "Hello!"

                AnalyticsTracker.sendEvent("firstGreet", "interestId", it, "text", text)

                message.setText(text)
                animateAndHidePanel(this@ChatActivity.greetPane!!)
            }
        }
    }

    /**
     * Adds each shared interest to the container and returns the same container, so calls can
     * chain on it.
     */
    private fun fillSharedInterests(interestsContainer: InterestsSectionView) = interestsContainer.apply {
        sharedExcuseIds().forEach {
            this.addInterest(it)
        }
    }



    /**
     * An open venues panel is closed first and the back press stops there. Otherwise, unless the
     * launch extra asks for normal behaviour, the flavor's main activity is started with CLEAR_TOP
     * and SINGLE_TOP so an existing instance is reused, and this screen finishes.
     */
    override fun onBackPressed() {
        if ((venuesView != null) && (venuesView!!.isVisible())) {
            venuesView?.setVisibility(false)
            return
        }

        val normalBackBehavior = intent?.extras?.getBoolean(EXTRA_NORMAL_BACK_BEHAVIOR, false) ?: false
        if (normalBackBehavior) {
            super.onBackPressed()
        } else {
            // return to the main flavor-specified activity
            val intent = Intent(this, AppBase.flavor.mainActivity)
                    .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_TASK_ON_HOME
                    )
            startActivity(intent)
            finish()
        }
    }
}

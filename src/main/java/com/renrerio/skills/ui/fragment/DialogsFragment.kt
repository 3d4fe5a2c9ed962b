/*
 * Shows the chat dialogs for the whole account or for one community. The list comes from local
 * storage and is refreshed through a network facade. onCreate picks the facade from the community
 * id. While the fragment is resumed, updatesReceiver is subscribed to that facade's observable and
 * a refresh is requested. When a response arrives, the stored dialogs are reloaded on the UI
 * thread and passed to replaceListPresavingFilter, which applies the current search query again.
 * onPause removes the observer and the new-message receiver, so the list only gets live changes
 * between onResume and onPause.
 */
package com.renrerio.skills.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.meldevel.base.R
import com.renrerio.skills.entity.DbDialog
import com.renrerio.skills.entity.ResponseAllData
import com.renrerio.skills.message.NEW_MESSAGE
import com.renrerio.skills.misc.or
import com.renrerio.skills.misc.toUiThread
import com.renrerio.skills.network.AllDataFacade
import com.renrerio.skills.network.AllDataFacadeBase
import com.renrerio.skills.network.CommunityAllDataFacade
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.adapter.DialogAdapter
import com.renrerio.skills.ui.component.NoDataStub
import com.renrerio.skills.ui.component.configure

import kotlin.properties.Delegates

import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed
import vc.rux.kotan.setVisible

class DialogsFragment : BaseFragment(), BaseFragment.ScrollableToTop {
    companion object {
        const val ARG_COMMUNITY_ID = "communityId"

        /**
         * A null communityId is still stored under ARG_COMMUNITY_ID and is read back as null.
         */
        fun newInstance(communityId: String? = null) = DialogsFragment().apply {
            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            setArguments(args)
        }
    }

    lateinit var allData: AllDataFacadeBase
    var searchView: SearchView? = null
    var searchViewMenuItem: MenuItem? = null
    val TAG = javaClass.simpleName
    val listview by LazyView<RecyclerView>(R.id.dialogFragmentDialogs)
    val pullToRefresh by LazyView<SwipeRefreshLayout>(R.id.dialogFragmentPullToRefresh)
    val noData by LazyView<NoDataStub>(R.id.dialogFragmentNoDialogs)
    /**
     * Reading adapter before onViewCreated assigns it throws; onActivityCreated, onStart and both
     * receivers depend on that order.
     */
    var adapter by Delegates.notNull<DialogAdapter>()
    /**
     * A missing argument gives null, which selects the global facade.
     */
    val communityId by lazy { getArguments().get(ARG_COMMUNITY_ID) as String? }
    /**
     * The receiver is built on the first onResume and sends each new message to the adapter; it is
     * registered in onResume and unregistered in onPause.
     */
    val newMessagesHandler by lazy {
        NEW_MESSAGE.broadcastReceiver(getActivity()!!, { adapter.newMessage(it) })
    }

    // Reloads the stored dialogs once fresh data has arrived
    val updatesReceiver = { allData: ResponseAllData?, err: Exception? ->
        pullToRefresh.setRefreshing(false)
        if (allData != null) {
            Log.d(TAG, "dialogs count: ${allData.dialogs.size}")
            // The list is reloaded from storage rather than from allData.dialogs, and the callback
            // runs on the UI thread before it touches the adapter; the spinner above is stopped on
            // success and on error alike.
            StorageManager.getDialogs(communityId).toUiThread().onSuccess {
                replaceListPresavingFilter(it.result)
            }
        }
        if (err != null)
            activity?.handleError(err)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null id selects the shared AllDataFacade; any other id gets a facade from
        // CommunityAllDataFacade.factory.
        allData = if (communityId == null)
            AllDataFacade
        else
            CommunityAllDataFacade.factory(communityId!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = DialogAdapter(getActivity()!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)

        pullToRefresh.configure().setOnRefreshListener { onRefresh() }
        noData.setImageAndText(R.drawable.no_messages, R.string.noDialogsYet)
        // A click clears the unread count on the item in memory and in storage, then opens the
        // chat with the person and community id; the search is collapsed 500 ms later.
        adapter.onItemClick = {
            it.unreadCount = 0
            StorageManager.resetDialogUnreadCount(it)
            startActivityCompat(Intent(getActivity(), ChatActivity::class.java)
                    .putExtra(ChatActivity.EXTRA_PERSON, it.user?.toBasicProfile())
                    .putExtra(ChatActivity.EXTRA_COMMUNITY_ID, communityId)
            )
            searchView?.postDelayed(500) { collapseSearch() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Avoid a duplicate search item when the menu is recreated
        if (menu.findItem(R.id.menuDialogsFragmentSearch) != null)
            menu.removeItem(R.id.menuDialogsFragmentSearch)
        inflater?.inflate(R.menu.dialogs_fragment, menu)
        searchViewMenuItem = menu.findItem(R.id.menuDialogsFragmentSearch)
        // The action view may be absent, so the cast is nullable and every later use goes through
        // safe calls.
        searchView = MenuItemCompat.getActionView(searchViewMenuItem) as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each change to the text filters the list again; returning false keeps the
                // SearchView's default handling.
                applySearchResult()
                return false
            }
        })
        searchView?.setOnSearchClickListener { applySearchResult() }
    }

    fun collapseSearch() {
        // Setting an empty query fires onQueryTextChange, which filters with empty text before the
        // view is iconified and collapsed.
        searchView?.setQuery("", true)
        searchView?.setIconified(true)
        searchView?.clearFocus()
        MenuItemCompat.collapseActionView(searchViewMenuItem)
    }

    fun replaceListPresavingFilter(list: List<DbDialog>) {
        // The full list is replaced first so that the filter runs over new data; the no-data stub
        // depends on the unfiltered list, so a search with no matches does not show it.
        adapter.updateAll(list)
        applySearchResult()
        noData.setVisible(list.isEmpty())
    }

    private fun applySearchResult() {
        // Filters the adapter's items by the SearchView's current query text.
        adapter.getFilter().filter(searchView?.query or "")
    }

    private fun onRefresh() {
        // When nothing is loaded yet, the stored dialogs are shown at once while the network
        // request is in progress.
        if (adapter.fullList.isEmpty())
            StorageManager.getDialogs(communityId).toUiThread().onSuccess {
                replaceListPresavingFilter(it.result)
            }
        pullToRefresh.setRefreshing(true)
        // The spinner stays on until updatesReceiver gets the response.
        allData.request()
    }

    override fun onStart() {
        super.onStart()
        // The adapter created in onViewCreated is attached to the list each time the fragment
        // starts.
        listview.setAdapter(adapter)
    }

    override fun onResume() {
        super.onResume()
        // The observer is added before onRefresh so that the response to this request reaches it.
        allData.observable.addObserver(updatesReceiver)
        onRefresh()

        newMessagesHandler.register(getActivity()!!)
    }

    override fun onPause() {
        allData.observable.deleteObserver(updatesReceiver)
        newMessagesHandler.unregister(getActivity()!!)

        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun scrollToTop() {
        // Scrolls the list back to its first dialog.
        listview.smoothScrollToPosition(0)
    }
}

/*
 * Lists communities in a pull-to-refresh RecyclerView and reloads them on every resume. A tap
 * either opens a joined community directly, or fetches its join page and starts the join dialog
 * for a result. A RESULT_OK from that dialog sends the join request and stores the refreshed
 * community list. It then opens the manager chat if the answer names a manager, and reloads the
 * list. Loading and errors are shown through the host activity's showLoading and handleError.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meldevel.base.R
import com.meldevel.common.CommunityStatus
import com.renrerio.skills.entity.CommunityEntity
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.ResponseCommunityJoin
import com.renrerio.skills.misc.toUiThread
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.activity.CommunityActivity
import com.renrerio.skills.ui.adapter.CommunitiesAdapter
import com.renrerio.skills.ui.component.configure
import vc.rux.kotan.LazyView

/**
 * The communities tab: my communities, pending requests, communities nearby by topic, and the
 * community support. A joined community opens its screen, any other one its join page.
 */
class CommunitiesFragment : BaseFragment(), BaseFragment.ScrollableToTop {
    companion object {
        /**
         * Request code that ties the join dialog's result to onActivityResult.
         */
        const val REQUEST_JOIN = 501
    }

    val list by LazyView<RecyclerView>(R.id.communitiesFragmentList)
    val pullToRefresh by LazyView<SwipeRefreshLayout>(R.id.communitiesFragmentSwipeContainer)
    val adapter by lazy { CommunitiesAdapter(activity!!) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.communities_fragment, null)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A pull gesture runs the same refresh that onResume runs.
        pullToRefresh.configure().setOnRefreshListener { refresh() }
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        adapter.onItemClick = { openCommunity(it) }
        adapter.onCommunitySupportClick = { startActivityCompat(ChatActivity.factory(activity!!, it)) }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    fun refresh() {
        // The spinner shows on every refresh and is cleared when the answer arrives, whether it
        // succeeded or failed.
        pullToRefresh.isRefreshing = true
        NetworkFacade.communities().toUiThread().continueWith {
            // An answer that arrives after the fragment has left its activity is dropped without
            // touching the views.
            if (activity == null) return@continueWith
            pullToRefresh.isRefreshing = false
            val result = it.result
            // On failure the list keeps its previous items, and a successful answer with a null
            // result also leaves them unchanged.
            if (it.isFaulted) activity?.handleError(it.error)
            else if (result != null) adapter.setItems(result.topics, result.communities, result.communitySupportUser)
        }
    }

    private fun openCommunity(community: CommunityEntity) {
        // The state is compared with the CommunityStatus id string, the form in which
        // CommunityEntity carries it.
        if (community.state == CommunityStatus.JOINED.id) {
            startActivityCompat(CommunityActivity.intent(activity!!, DbCommunity(community)))
            return
        }
        // Anyone else's community shows its join page first; joining follows its RESULT_OK.
        activity?.showLoading(true)
        // The join page's HTML arrives in htmlData and goes to the dialog as an extra, together
        // with the community wrapped as a DbCommunity.
        NetworkFacade.joinCommunityInfo(community.id).toUiThread().continueWith {
            activity?.showLoading(false)
            if (it.isFaulted) activity?.handleError(it.error)
            else startActivityForResult(Intent(activity, JoinCommunityDialogActivity::class.java)
                    .putExtra(JoinCommunityDialogActivity.KEY_COMMUNITY, DbCommunity(community))
                    .putExtra(JoinCommunityDialogActivity.KEY_HTML, it.result.htmlData), REQUEST_JOIN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Anything but a RESULT_OK with data for REQUEST_JOIN is ignored, so a cancelled dialog
        // does nothing.
        if (requestCode != REQUEST_JOIN || resultCode != Activity.RESULT_OK || data == null) return
        val community = data.getSerializableExtra(JoinCommunityDialogActivity.KEY_COMMUNITY) as DbCommunity
        // The indicator stays up until onFinish, whether the request ends in a response or an
        // error.
        activity?.showLoading(true)
        // The join request opens the chat with the community's manager, where its status arrives.
        AsyncRequest<ResponseCommunityJoin>()
                .onExec { API.instance.communityJoin(community.communityId) }
                // Stored before the chat opens, so the chat finds the request pending.
                .onPreResponse { StorageManager.afterCommunityList(API.instance.communities().result.communities) }
                .onResponse { join ->
                    join.manager?.let { startActivityCompat(ChatActivity.factory(activity!!, it, community.communityId)) }
                    // Reloads the list so it shows the community's new state. This runs whether or
                    // not a manager chat was opened.
                    refresh()
                }
                .onError { activity?.handleError(it) }
                .onFinish { activity?.showLoading(false) }
                .query()
    }

    override fun scrollToTop() {
        // MainFragment calls this when the tab that is already selected is tapped again.
        list.smoothScrollToPosition(0)
    }
}

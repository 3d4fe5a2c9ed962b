package com.renrerio.skills.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.meldevel.base.R
import com.renrerio.skills.entity.ResponseAllData
import com.renrerio.skills.entity.UserMessage
import com.renrerio.skills.location.isLocationServicesEnabled
import com.renrerio.skills.message.NEW_MESSAGE
import com.renrerio.skills.message.PEOPLE_AROUND
import com.renrerio.skills.network.AllDataFacade
import com.renrerio.skills.network.AllDataFacadeBase
import com.renrerio.skills.network.CommunityAllDataFacade
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.adapter.PeopleAdapter
import com.renrerio.skills.ui.component.PeopleNearbyStub
import com.renrerio.skills.ui.component.configure
import java.util.Collections
import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed
import vc.rux.kotan.setVisible

class NearbyPeopleFragment : BaseFragment(), BaseFragment.ScrollableToTop {
    lateinit var allData: AllDataFacadeBase

    val TAG = javaClass.simpleName
    val locService by lazy { activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    val peopleAdapter by lazy { PeopleAdapter(activity!!) }
    val people by LazyView<RecyclerView>(R.id.nearbyFragmentPeople)
    val pullToRefresh by LazyView<SwipeRefreshLayout>(R.id.nearbyFragmentSwipeContainer)
    val noPeopleStub by LazyView<PeopleNearbyStub>(R.id.nearbyFragmentStub)
    val peopleAroundReceiver by lazy {
        PEOPLE_AROUND.broadcastReceiver(activity!!) {
            onRefresh()
        }
    }
    val newMessageReceiver by lazy {
        NEW_MESSAGE.broadcastReceiver(activity!!) { msg: UserMessage ->
            peopleAdapter.onNewMessage(msg.userId1)
        }
    }

    /**
     * newInstance always stores this key, possibly with a null value, which means nearby mode.
     */
    val communityId by lazy { arguments.get(ARG_COMMUNITY_ID) as String? }

    companion object {
        @JvmField
        val ARG_COMMUNITY_ID = "communityId"

        fun newInstance(communityId: String? = null): NearbyPeopleFragment {
            val f = NearbyPeopleFragment()
            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            f.arguments = args
            return f
        }
    }

    val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            println("data chage fired, count: ${peopleAdapter.itemCount}")
            // The stub is visible only while the adapter is empty.
            noPeopleStub.setVisible(peopleAdapter.itemCount == 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.nearby_fragment, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null community id selects the shared nearby facade. Otherwise a facade is built for
        // that community.
        allData = if (communityId == null) {
            AllDataFacade
        } else {
            CommunityAllDataFacade.factory(communityId!!)
        }
        Log.i(TAG, "onCreate called, allData = $allData")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hint is shown only outside a community, 2 seconds after the view appears, for 12
        // seconds. It keeps reappearing until "Got it" clears the flag.
        if (communityId == null && Attention.shouldShowNearbyDescription) {
            view.postDelayed(2000) {
                Snackbar.make(view, "People here have at least one excuse in common with you.", 12_000)
                        .setAction("Got it") {
                            Attention.shouldShowNearbyDescription = false
                        }
                        .setActionTextColor(Color.YELLOW)
                        .show()
            }
        }
        adapterDataObserver.onChanged() // Sync the stub visibility with the current item count
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        pullToRefresh.configure().setOnRefreshListener { this.onRefresh() }

        with(people) {
            adapter = peopleAdapter
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(activity, this@NearbyPeopleFragment.resources.getInteger(R.integer.nearbyCols))
        }
        noPeopleStub.stageFindingLocation()
        peopleAdapter.setOnItemClick {
            val i = Intent(activity, ChatActivity::class.java)
                    .putExtra(ChatActivity.EXTRA_PERSON, it)
                    .putExtra(ChatActivity.EXTRA_COMMUNITY_ID, communityId)
            startActivityCompat(i)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.nearby, menu)
    }

    /**
     * This only acts in nearby mode. With location services off, the list is emptied so stale
     * people are not shown under the no-location stub.
     */
    fun updateLocation() {
        if (communityId == null) {
            allData.request()
            if (!locService.isLocationServicesEnabled()) {
                noPeopleStub.stageNoLocationServices()
                peopleAdapter.setAll(Collections.emptyList())
            } else {
                noPeopleStub.stageFindingLocation()
                pullToRefresh.isRefreshing = true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        onRefresh()
        allData.observable.addObserver(updatesReceiver)
        peopleAroundReceiver.register(activity!!)
        newMessageReceiver.register(activity!!)
        peopleAdapter.registerAdapterDataObserver(adapterDataObserver)
    }

    /**
     * Each registration made in onStart is undone here, so no receiver or observer fires while the
     * fragment is stopped.
     */
    override fun onStop() {
        peopleAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        peopleAroundReceiver.unregister(activity!!)
        newMessageReceiver.unregister(activity!!)
        allData.observable.deleteObserver(updatesReceiver)
        super.onStop()
    }

    /**
     * The spinner stops on every callback. When both data and an error arrive, the error branch
     * runs last, so its stub stage replaces the "no people around" stage.
     */
    val updatesReceiver = { allData: ResponseAllData?, ex: Exception? ->
        pullToRefresh.isRefreshing = false
        if (allData != null) {
            noPeopleStub.stageNoPeopleAround()
            val nearbyIds: MutableSet<String> = allData.nearbyUserIds.toMutableSet()
            // The manager joins the id set, but still appears only if their profile is in users.
            allData.managerId?.also { nearbyIds.add(it) } // include the manager alongside nearby users
            val nearby = allData.users.filter { nearbyIds.contains(it.id) }
            val unreadDialogs = allData.dialogs.filter { it.unreadCount > 0 }
            // A dialog is attributed to its first user id only. A profile gets an unread flag of
            // 1, not the dialog's actual unread count.
            val unreadWith = unreadDialogs.mapNotNull { it.userIds.firstOrNull() }.toHashSet()
            for (profile in nearby) {
                profile.unreadCount = if (unreadWith.contains(profile.id)) 1 else 0
            }
            peopleAdapter.setAll(nearby)
        }
        if (ex != null) {
            if (ex is AllDataFacade.LocationNotAvailable) {
                noPeopleStub.stageNoLocationServices()
            } else {
                noPeopleStub.stageNoInternetConnection()
            }
        }
    }

    fun onRefresh() {
        updateLocation()
        allData.request()
    }

    override fun scrollToTop() {
        people.smoothScrollToPosition(0)
    }
}

/*
 * Shows one community as a three-page tabbed pager (members, messages, info), built from the
 * DbCommunity carried in the launching intent. onCreate reads that community, hands its id to the
 * Adapter, binds the adapter to the ViewPager and tab strip, and makes a repeat tap on the
 * selected tab scroll that page to the top. The options menu can leave the community after a
 * confirm dialog and a network call. onResume and onStop report the screen to analytics. The
 * KEY_COMMUNITY extra must be present, which intent() guarantees.
 */
package com.renrerio.skills.ui.activity

import android.app.AlertDialog
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup

import com.astuetz.PagerSlidingTabStrip
import com.meldevel.base.R
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.toUiThread
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.ui.fragment.BaseFragment
import com.renrerio.skills.ui.fragment.CommunityInfoFragment
import com.renrerio.skills.ui.fragment.DialogsFragment
import com.renrerio.skills.ui.fragment.MainFragment
import com.renrerio.skills.ui.fragment.NearbyPeopleFragment

import java.lang.ref.WeakReference

import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed

class CommunityActivity : BaseActivity() {
    private val TAG = javaClass.simpleName

    lateinit var community: DbCommunity

    lateinit var adapter: Adapter

    val viewPager: ViewPager by LazyView<ViewPager>(R.id.mainFragmentViewPager)

    val tabs: PagerSlidingTabStrip by LazyView<PagerSlidingTabStrip>(R.id.mainFragmentTabs)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the extra is missing or is not a DbCommunity, so the activity must be
        // started with the intent built by intent().
        community = intent.getSerializableExtra(KEY_COMMUNITY) as DbCommunity

        setContentView(R.layout.main_fragment)

        // The adapter takes the framework fragmentManager because Adapter expects
        // android.app.FragmentManager. The community id is asserted non-null here and again in
        // later calls.
        adapter = Adapter(fragmentManager, community.communityId!!)
        viewPager.adapter = adapter

        tabs.setViewPager(viewPager)
        tabs.setBackgroundResource(R.color.appActionbar)

        // The members tab starts with a badge count of 0.
        tabs.getTab(adapter.NEARBY.position).setBadgeNumber(0)
        tabs.setOnTabClickListener(object : PagerSlidingTabStrip.OnTabClickListener{
            override fun onTabClick(oldIndex: Int, newIndex: Int) {
                // Only a tap on the tab that is already selected does anything.
                if (oldIndex==newIndex && newIndex<= MainFragment.Fragments.values().size){
                    // lookupItem gives null for a page that was never built or was destroyed, and
                    // get() gives null once the fragment has been collected. Either way the tap is
                    // ignored.
                    val fragment = adapter.lookupItem(newIndex)?.get()
                    if (fragment is BaseFragment.ScrollableToTop)
                        // The scroll runs 100 ms later on the tab strip's handler instead of at
                        // once.
                        tabs.postDelayed(100){fragment.scrollToTop()}
                }
            }

        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.community, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Leave opens the confirm dialog, and the home (up) arrow acts like Back.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when {
            item?.itemId == R.id.menuCommunityLeave -> {
                showLeaveDialog()
                true
            }
            item?.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showLeaveDialog() {
        AnalyticsTracker.sendEvent("Show community leave dialog", "communityId", community.communityId)
        AlertDialog.Builder(this)
                .setTitle("Confirm leaving")
                .setMessage("Are you sure you want to leave this community?")
                .setNegativeButton("No", { dialog, id -> })
                .setPositiveButton("Yes", { dialog, id ->
                    showLoading(true)
                    // The activity closes once the leave request succeeds; a failure is shown and
                    // the screen stays.
                    NetworkFacade.leaveCommunity(community.communityId!!).toUiThread()
                            .continueWith {
                                // The loading state is cleared on both success and failure before
                                // the result is checked.
                                showLoading(false)
                                if (it.error != null) handleError(it.error) else finish()
                            }
                })
                .create().show()
    }

    override fun onResume() {
        super.onResume()
        // Each resume sets the current screen name and logs a community view; onStop pairs this
        // with leftScreen.
        Screen.name = "community"
        AnalyticsTracker.reportCommunityView(community.communityId!!)
        title = community.name
    }

    override fun onStop() {
        super.onStop()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft(community.communityId!!)
    }

    /**
     * Caches each created page fragment by position through a weak reference. This lets lookupItem
     * reach a live page without keeping it alive, and destroyItem clears the slot.
     */
    class Adapter(fragmentManager: FragmentManager, communityId: String) : PagerSlidingTabStrip.FragmentAdapter(fragmentManager) {
        companion object {
            val TAG = Adapter::class.java.simpleName

        }


        /**
         * Each page's position must equal its index in fragmentsStatic, because the tab badge and
         * lookups index by it.
         */
        val NEARBY: InnerFragment = CommunityActivity.InnerFragment("MEMBERS", 0) { NearbyPeopleFragment.newInstance(communityId) }
        val MESSAGES: InnerFragment = CommunityActivity.InnerFragment("MESSAGES", 1) { DialogsFragment.newInstance(communityId) }
        val INFO: InnerFragment = CommunityActivity.InnerFragment("INFO", 2) { CommunityInfoFragment.newInstance(communityId) }

        val fragmentsStatic = arrayOf(NEARBY, MESSAGES, INFO)
        /**
         * count reads fragmentsStatic, so that array must be declared first; here it gives 3
         * slots.
         */
        val fragments = arrayOfNulls<WeakReference<BaseFragment>?>(count)


        override fun getCount(): Int {
            return fragmentsStatic.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragmentsStatic[position].title
        }

        fun lookupItem(position: Int): WeakReference<BaseFragment>? {
            return fragments[position]
        }


        /**
         * A fragment that is still reachable is reused. Otherwise one is built from the factory
         * and recorded, so after collection, position 1 yields a new DialogsFragment.
         */
        override fun getItem(position: Int): BaseFragment {
            var fragment = fragments[position]?.get()
            if (fragment == null) {
                fragment = fragmentsStatic[position].factory()
                fragments[position] = WeakReference(fragment)
            }

            return fragment
        }

        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
            // The slot is cleared first, so lookupItem returns null for a page the pager has
            // removed.
            fragments[position] = null
            super.destroyItem(container, position, obj)
        }


    }

    /**
     * A tab's title, pager position, and a factory that builds its fragment on demand.
     */
    class InnerFragment(val title: String, val position: Int, val factory: () -> BaseFragment)

    companion object {
        const val KEY_COMMUNITY = "community"
        var PEOPLE_AROUND_ID = "peopleAround"
            private set
        var PERSON_NEARBY = "personNearby"
            private set

        /**
         * Builds the start intent, storing the community as a serializable extra under
         * KEY_COMMUNITY.
         */
        fun intent(context: Context, community: DbCommunity): Intent {
            return Intent(context, CommunityActivity::class.java).
                    putExtra(CommunityActivity.KEY_COMMUNITY, community)
        }

    }


}

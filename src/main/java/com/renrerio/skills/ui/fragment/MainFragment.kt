/*
 * Hosts three tabbed pages in a ViewPager under a tab strip, adds the main menu, and shows an
 * unread badge on the messages tab. While resumed, it marks the main screen as shown in Screen,
 * sets the badge from UnreadStorage and listens for count broadcasts. On pause it stops listening
 * and clears Screen. The enum's factories build the pages, and the adapter keeps weak references
 * to them so a repeat tap on a tab can scroll the live page to the top.
 */
package com.renrerio.skills.ui.fragment

import android.app.FragmentManager
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.astuetz.PagerSlidingTabStrip
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.Screen
import com.renrerio.skills.message.DIALOGS_COUNT_UPDATE
import com.renrerio.skills.storage.UnreadStorage
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.component.MainScreenMenu
import java.lang.ref.WeakReference
import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed

/**
 * The main screen: tabs of people nearby, messages and communities, and the main menu.
 */
class MainFragment : BaseFragment() {

    /**
     * Declaration order sets the tab order, and MESSAGES.ordinal locates the badge tab, so
     * reordering moves the badge along with its tab.
     */
    enum class Fragments(val title: String, val factory: () -> BaseFragment) {
        NEARBY("Nearby", { NearbyPeopleFragment.newInstance() }),
        MESSAGES("Messages", { DialogsFragment.newInstance() }),
        COMMUNITIES("Communities", { CommunitiesFragment() })
    }

    val viewPager by LazyView<ViewPager>(R.id.mainFragmentViewPager)
    val tabs by LazyView<PagerSlidingTabStrip>(R.id.mainFragmentTabs)
    lateinit var adapter: Adapter

    /**
     * The badge of the messages tab shows how many people wrote messages not read yet.
     */
    val dialogsCountReceiver by lazy {
        // The broadcast carries a previous-to-new pair, such as the one StorageManager sends. Only
        // the second value goes to the badge, so a change from 3 to 2 shows 2.
        DIALOGS_COUNT_UPDATE.broadcastReceiver(activity!!) { setUnreadCount(it.second) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.main_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter = Adapter(childFragmentManager)
        viewPager.adapter = adapter
        tabs.setViewPager(viewPager)
        tabs.setBackgroundResource(R.color.appActionbar)
        tabs.setOnTabClickListener(object : PagerSlidingTabStrip.OnTabClickListener {
            override fun onTabClick(oldIndex: Int, newIndex: Int) {
                // A second tap on the selected tab scrolls its page back to the top.
                val fragment = adapter.lookupItem(newIndex)
                if (oldIndex == newIndex && fragment is BaseFragment.ScrollableToTop) {
                    tabs.postDelayed(100) { fragment.scrollToTop() }
                }
            }
        })
    }

    private fun setUnreadCount(count: Int) {
        tabs.getTab(Fragments.MESSAGES.ordinal).setBadgeNumber(count)
    }

    override fun onResume() {
        super.onResume()
        Screen.name = AppBase.flavor.mainScreenName
        activity?.actionBar?.setTitle(R.string.appTitleMainActivity)
        // The count is read from storage on each resume because broadcasts sent while paused are
        // missed; the receiver is unregistered then.
        setUnreadCount(UnreadStorage.count)
        dialogsCountReceiver.register(activity!!)
    }

    override fun onPause() {
        dialogsCountReceiver.unregister(activity!!)
        // Clears all Screen state, including chat and profile, not just the name set in onResume.
        Screen.leftScreen()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        MainScreenMenu.register(inflater, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            MainScreenMenu.itemSelected(activity as BaseMainActivity, item) != null || super.onOptionsItemSelected(item)

    /**
     * Keeps weak references to the pages it made, so a tab tap can reach the live one.
     */
    class Adapter(fragmentManager: FragmentManager) : PagerSlidingTabStrip.FragmentAdapter(fragmentManager) {
        // One slot per tab, filled when getItem builds that page. The references are weak, so a
        // discarded page is not kept alive here.
        private val fragments = arrayOfNulls<WeakReference<BaseFragment>>(Fragments.values().size)

        override fun getCount() = Fragments.values().size

        override fun getPageTitle(position: Int): CharSequence = Fragments.values()[position].title

        override fun getItem(position: Int): BaseFragment =
                Fragments.values()[position].factory().also { fragments[position] = WeakReference(it) }

        // Null if getItem has not built that page or the page has since been collected.
        fun lookupItem(position: Int): BaseFragment? = fragments[position]?.get()
    }
}

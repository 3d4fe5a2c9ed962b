/*
 * Builds the main screen's options menu and handles its selections. register inflates the menu
 * resource into the given Menu. itemSelected maps the chosen item id to an action on the passed
 * activity and logs an analytics event for it. The activity should call register when it creates
 * its options menu and pass each selection to itemSelected.
 */
package com.renrerio.skills.ui.component

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.meldevel.base.R
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.activity.ProfileActivity
import com.renrerio.skills.ui.fragment.InterestsFragment

object MainScreenMenu {

    fun register(inflater: MenuInflater, menu: Menu): Menu {
        inflater.inflate(R.menu.main, menu)
        return menu
    }

    /**
     * Returns Unit when the id matches one of the three items and null otherwise, including for a
     * null item, so the caller can tell handled selections from unhandled ones.
     */
    fun itemSelected(activity: BaseMainActivity, item: MenuItem?): Unit? =
        when (item?.itemId) {
            R.id.menuMainMyInterests -> {
                activity.addFragment(InterestsFragment.newInstance(), true)
                AnalyticsTracker.sendEvent("Menu item: My Interests")
            }

            R.id.menuMainInviteFriends -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT,
                        activity.resources.getString(R.string.inviteFriendsMessage))
                    .setType("text/plain")

                // The chooser makes the system share sheet appear every time instead of letting a
                // default app take the text.
                activity.startActivity(Intent.createChooser(shareIntent, "Share with friends"))
                AnalyticsTracker.sendEvent("Menu item: Invite friends")
            }

            R.id.menuMainMyProfile -> {
                val i = Intent(activity, ProfileActivity::class.java)
                    .putExtra(ProfileActivity.EXTRA_PERSON, MyProfile.data)
                    .putExtra(ProfileActivity.EXTRA_FILTER_INTERESTS, false)
                activity.startActivity(i)
                AnalyticsTracker.sendEvent("Menu item: My Profile")
            }

            else -> null
        }

}

/*
 * Shows a friendship confirmation screen whose text embeds the app title and whose friends button
 * opens an interests screen on top. Between resume and stop it marks itself as the current screen,
 * reports the view to analytics and hides the action bar; stop reverses each step.
 */
package com.renrerio.skills.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.meldevel.base.R
import com.renrerio.skills.Screen
import com.renrerio.skills.misc.AnalyticsTracker

import vc.rux.kotan.onClick

class FriendshipConfirmationFragment : BaseFragment() {


    /**
     * Loaded lazily on first access, so it needs an attached activity to supply the context.
     */
    val animation: Animation by lazy { AnimationUtils.loadAnimation(activity, R.anim.friendship_confirmation)}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.friendship_confirmation_fragment, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view.findViewById<View>(R.id.friendshipConfirmationAppForWhat) as TextView).text = getString(R.string.friendshipConfirmationAppForWhat, getString(R.string.appTitleMainActivity))
        view.findViewById<View>(R.id.friendshipConfirmationFriendsButton).onClick {
            // The safe call skips navigation if the fragment is no longer attached when clicked.
            activity?.addFragment(InterestsFragment.newInstance(true), true)
        }
    }

    override fun onResume() {
        super.onResume()
        Screen.name = "friendshipConfirmation"
        AnalyticsTracker.reportScreenView("friendshipConfirmation")
        activity?.actionBar?.hide()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the name and view report set in onResume, so each visible stretch is
        // bracketed by one enter and one leave event.
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("friendshipConfirmation")
        activity?.actionBar?.show()
    }

}

/*
 * Shows the interest catalogue as tappable tags, lets the user pick between
 * DynamicConfiguration.minExcuses and maxExcuses of them, sends the picks to the server and stores
 * the reply in MyProfile. Attaching triggers a configuration update with the device location. Each
 * start rebuilds the list only when it is empty: first from InterestsStorage with the profile's
 * picks, then again after a network refresh. Saving checks the count, posts the ids, then opens
 * the profile screen or the main screen depending on the setup flag set by newInstance.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import com.meldevel.base.R
import com.renrerio.skills.DynamicConfiguration
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.ResponseInterestIds
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.ifPresent
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.location.LocationAdapter
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.component.InterestsSectionView
import com.renrerio.skills.ui.component.configure
import com.renrerio.skills.ui.component.showOnlyAnimation

import kotlin.LazyThreadSafetyMode

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastShort

class InterestsFragment public constructor() : BaseFragment() {
  val interests by LazyView<InterestsSectionView> (R.id.interestsFragmentList)
  val scrollContainer by LazyView<ScrollView> (R.id.interestsFragmentScrollContainer)
  val swipeLayout by LazyView<SwipeRefreshLayout> (R.id.interestsFragmentSwipeContainer)
  val saveButton by LazyView<Button> (R.id.interestsFragmentSaveButton)
  val instruction by LazyView<TextView> (R.id.interestsFragmentInstruction)
  /**
   * Loaded on first tap and read only inside the click handler; NONE skips locking, so it must
   * stay on one thread, and activity must be attached when it is first read.
   */
  val animTap : Animation by lazy (LazyThreadSafetyMode.NONE) { AnimationUtils.loadAnimation (activity, R.anim.tag_animation) }

  override fun onAttach (activity: Activity?) {
    super.onAttach (activity)

    // Update configuration info when user first arrives to interests.
    val locManager = activity?.getSystemService (Context.LOCATION_SERVICE) as LocationManager
    // The passive provider hands back a fix that another provider already cached, without starting
    // any provider; it gives null when no fix is cached.
    var location = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    if (location == null) {
      // No cached location, ask the network provider for a single update
      locManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
        object : LocationAdapter() { override fun onLocationChanged (location: Location?) {
            // The callback runs on the activity's main looper, and location is nullable here, so
            // the update may receive null.
            NetworkFacade.updateConfiguration (location, isForced = false)
          }
        }, activity?.mainLooper)
    }
    else NetworkFacade.updateConfiguration (location, isForced = false)
  }

  override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    setHasOptionsMenu (true)
    activity?.setTitle (R.string.appTitleMainActivity)
    return inflater.inflate (R.layout.interests_fragment, null)
  }

  override fun onCreateOptionsMenu (menu: Menu?, inflater: MenuInflater?) {
    super.onCreateOptionsMenu (menu, inflater)
    inflater?.inflate (R.menu.interests, menu)
  }

  override fun onOptionsItemSelected (item: MenuItem?): Boolean {
    // Returning true marks the Save item as handled; any other item falls through to the base
    // class.
    return if (item?.itemId == R.id.interestsFragmentMenuSave) { save(); true }
    else super.onOptionsItemSelected (item)
  }

  override fun onResume() {
    super.onResume()
    // Set on every resume and cleared by Screen.leftScreen in onStop.
    Screen.name = "interests"
    AnalyticsTracker.reportScreenView ("Interests")
  }

  override fun onPause() {
    super.onPause ()
  }

  override fun onStop() {
    super.onStop()
    Screen.leftScreen()
    AnalyticsTracker.reportScreenLeft ("Interests")
  }

  /**
   * Yields the toast's Unit when validation stops the save, otherwise null once the request is
   * queued; both callers ignore it.
   */
  fun save(): Unit? {
    val ids = interests.selectedInterests.map { it.id }

    //
    // Validate
    //
    if (ids.size < DynamicConfiguration.minExcuses) {
      // Example: with minExcuses 3 and two tags picked, only the toast appears and no request is
      // sent.
      return activity?.let { toastShort (it, "Please select at least ${DynamicConfiguration.minExcuses}.") }
    }
    if (ids.size > DynamicConfiguration.maxExcuses) {
      return activity?.let { toastShort(it, "Select ${DynamicConfiguration.maxExcuses}.") }
    }

    // Nothing goes out until query(); then onExec makes the call and either onError or onResponse
    // handles the result.
    AsyncRequest<ResponseInterestIds>()
      .onExec   { API().updateInterests (ids) }
      .onError  { activity?.handleError (it) }
      .onResponse { resp ->
        // Save to the storage.
        val p = MyProfile.data
        // The old list is read before the assignment below overwrites it.
        AnalyticsTracker.sendEvent("interests updated",
          "oldList", p.interests.orEmpty ().joinToString (", "),
          "newList", resp.interestIds.orEmpty ().joinToString (", ")
        )
        // Stores the ids the server returned, which may differ from the ids that were sent.
        p.interests = resp.interestIds
        MyProfile.save (p)

        // Navigate
        val activity = activity as BaseMainActivity?
        if (arguments!!.getBoolean (KEY_IS_SETUP_PHASE))
          // Needs the arguments bundle from newInstance, since the !! throws without it; a true
          // flag sends a fresh install on to the profile screen.
          activity?.addFragment(LoginProfileFragment.newInstance (p), true)
        else
          activity?.addFragment(activity.makeMainFragment(), true)
      }
      .query()
    return null
  }

  override fun onActivityCreated (savedInstanceState: Bundle?) {
    super.onActivityCreated (savedInstanceState)

    // Handle tap, limit max tags
    interests.onInterestClick { id ->
      interests.getInterestById (id).ifPresent { tv ->
        if (tv.isPlus == false) {
          // Only a tag whose isPlus is false is checked against the cap. With maxExcuses 5 and
          // five tags picked, it shows a toast and the tag stays as it was.
          if (interests.selectedInterests.size >= DynamicConfiguration.maxExcuses) {
            activity?.let { toastShort(it, "Select ${DynamicConfiguration.maxExcuses} max.") }
            // Leaves only the ifPresent lambda, so the animation and the toggle are skipped.
            return@ifPresent
          }
        }
        tv.startAnimation(animTap)
        tv.isPlus = tv.isPlus == false
      }
    }

    saveButton.onClick { save() }
  }

  override fun onStart() {
    super.onStart()
    swipeLayout.configure()
    // Runs on every start, but reloadInterests returns at once while tags are already shown.
    reloadInterests()
  }

  /**
   * Clears the list first, so calling this again never duplicates tags. The instruction text is
   * set even when storage is empty, and in that case the list stays empty.
   */
  private fun replaceMyInterests (selected: List<String>) {
    interests.removeAll()
    val txtId =
      if (InterestsStorage.haveData) R.string.interestsFragmentInstruction
      else                           R.string.interestsFragmentInstructionNothingSelected
    instruction.text = activity?.getString (txtId,
      DynamicConfiguration.minExcuses,
      DynamicConfiguration.maxExcuses)
    if (!InterestsStorage.haveData) return

    // A tag starts selected when its id appears in the given list.
    InterestsStorage.sortedInterests.forEach { interests.addInterest(it, selected.contains (it.id))}
  }

  private fun reloadInterests() {
    // TODO: Reload without annoying visible reloading (icon blink, etc.) The logic:
    // 1. Retrieve old data.
    // 2. Compare new and old.
    // 3. Update only changed ones
    // Skip reloading everything if we already have data
    if (interests.interestCount > 0) return

    saveButton.setVisibility(true)
    // Read once and reused in the callback, so the redraw after the refresh shows the stored picks
    // again.
    val myInterests = MyProfile.data.interests ?: listOf()
    replaceMyInterests(myInterests)

    // The refresh animation runs until the callback, which hides it on both success and error.
    swipeLayout.showOnlyAnimation(true)
    NetworkFacade.updateInterests { error, fromServer ->
      swipeLayout.showOnlyAnimation(false)
      if (error != null) activity?.handleError(error)
      // Redraw the updated catalogue with the profile's selection
      else replaceMyInterests (myInterests)
    }
  }

  companion object {
    const val KEY_IS_SETUP_PHASE = "isSetup"

    public fun newInstance (isFreshInstall: Boolean = false): InterestsFragment {
      val args = Bundle()
      // The default false leads save to the main screen rather than to the profile screen.
      args.putBoolean (KEY_IS_SETUP_PHASE, isFreshInstall)
      val f = InterestsFragment()
      f.arguments = args
      return f
    }
  }
}

/*
 * Shows one person's profile in a ProfileFragment, taking the person and an interest-filter flag
 * from the launching intent's extras. onCreate builds the fragment and adds it to the layout
 * container. Each resume passes the profile id to Screen.setProfile, and each pause calls
 * Screen.leftScreen, so the two calls bracket the time the screen is visible.
 */
package com.renrerio.skills.ui.activity

import android.os.Bundle
import android.util.Log

import com.meldevel.base.R
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.ui.fragment.ProfileFragment

class ProfileActivity : BaseActivity() {
    val TAG = ChatActivity::class.java.simpleName

    /**
     * Read again from the intent extras on each access; the extra must be present and hold a
     * BasicProfile, or the cast throws.
     */
    val profile: BasicProfile
        get() = intent.extras.getSerializable(EXTRA_PERSON) as BasicProfile

    /**
     * Defaults to true when the intent lacks the extra.
     */
    val isFilterInterests: Boolean
        get() = intent.extras.getBoolean(EXTRA_FILTER_INTERESTS, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        val f = ProfileFragment.newInstance(profile)
        f.isFilterInterests = isFilterInterests
        fragmentManager.beginTransaction().add(R.id.profileActivityContainer, f).commit()
    }

    override fun onPause() {
        super.onPause()
        Screen.leftScreen()
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        Screen.setProfile(profile.id)
    }

    companion object {

        val EXTRA_PERSON = "person"
        val EXTRA_FILTER_INTERESTS = "filterInterests"
    }
}

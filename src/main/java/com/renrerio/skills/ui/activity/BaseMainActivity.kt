package com.renrerio.skills.ui.activity

import android.os.Bundle
import com.renrerio.skills.Configuration
import com.renrerio.skills.ui.fragment.BaseFragment
import com.renrerio.skills.ui.fragment.LoginFragment

/**
 * The launcher screen: the login without a session, the main fragment with one.
 */
abstract class BaseMainActivity : BaseActivity() {

    companion object {
        const val PEOPLE_AROUND_ID = "peopleAround"
        const val PERSON_NEARBY = "personNearby"
    }

    /**
     * Called only when a session exists at launch.
     */
    abstract fun makeMainFragment(): BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            // Not put on the back stack, so back leaves the activity.
            addFragment(if (Configuration.haveAuth) makeMainFragment() else LoginFragment(), false)
        }
    }
}

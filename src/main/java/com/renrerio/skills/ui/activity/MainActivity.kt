/*
 * Gives BaseMainActivity a plain MainFragment as its main screen.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.ui.fragment.MainFragment

open class MainActivity : BaseMainActivity() {
    private val TAG = javaClass.simpleName

    override fun makeMainFragment(): MainFragment {
        return MainFragment()
    }
}

/*
 * Checks the first screen when no session is stored: MainActivity ends up with LoginFragment in
 * its content frame, showing the tagline, both sign-in buttons and the terms text.
 */
package com.renrerio.skills

import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.fragment.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun withoutSessionShowsLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The result is ignored; a timeout shows up in the assertions below, whose message lists
        // every shown text.
        waitFor { activity.fragmentManager.findFragmentById(android.R.id.content) is LoginFragment }
        val shown = texts(activity)
        assertTrue(shown.toString(), "Meet new people, share your interests and explore your city." in shown)
        assertTrue(shown.toString(), "Sign in with Facebook" in shown && "Sign in with Google" in shown)
        assertTrue(shown.toString(), shown.any { it.contains("Terms") })
    }
}

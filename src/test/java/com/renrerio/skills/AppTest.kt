package com.renrerio.skills

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meldevel.base.R
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import java.net.URL

/**
 * Base of the app's tests: the app as Robolectric starts it, with the server replacement listening
 * at the flavour's apiEndpoint for the test's length.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer()
        server.start(URL(RuntimeEnvironment.getApplication().getString(R.string.flavourApiEndpoint)).port)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper, letting background requests finish, until [done] holds or time runs out. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    companion object {
        /** The texts of the visible text views under [view], in screen order. */
        fun texts(view: View): List<String> = when {
            !view.isShown -> listOf()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }

        fun texts(activity: Activity) = texts(activity.window.decorView)
    }
}

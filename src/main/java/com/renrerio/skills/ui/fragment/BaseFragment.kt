/*
 * Base fragment that binds to its hosting BaseActivity between attach and detach, forwards the
 * activity's result callbacks to itself, and listens for a package-scoped broadcast from onCreate
 * to onDestroy.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.renrerio.skills.ui.activity.BaseActivity

open class BaseFragment : Fragment() {

    companion object {
        val BROADCAST_ACTIVITY_DATA = BaseFragment::class.java.getPackage().name + ".activity2fragment-data"
    }

    var activity: BaseActivity? = null

    private val activitySignalsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onActivitySignal(intent)
        }
    }

    private val activitySignalsIntentFilter = IntentFilter(BROADCAST_ACTIVITY_DATA)

    interface ScrollableToTop {
        fun scrollToTop()
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        if (activity !is BaseActivity) {
            throw IllegalArgumentException("Fragment can work only with MainActivity instances")
        }

        this.activity = activity

        // The handler forwards its three arguments unchanged to this fragment's onActivityResult.
        activity.setActivityResultHandler { requestCode, resultCode, data -> onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDetach() {
        this.activity = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so activity is normally set here; the same receiver
        // instance must be passed to unregister in onDestroy.
        activity?.also {
            it.registerReceiver(activitySignalsReceiver, activitySignalsIntentFilter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy precedes onDetach, so the activity reference is still present to unregister
        // with.
        activity?.also {
            it.unregisterReceiver(activitySignalsReceiver)
        }

    }

    protected fun onActivitySignal(intent: Intent) {
        intent.getBooleanExtra("onActivityResult", false)
    }

    fun startActivityCompat(intent: Intent) {
        // Does nothing once detached, since activity is then null.
        activity?.startActivityCompat(intent)
    }
}

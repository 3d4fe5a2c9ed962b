package com.renrerio.skills.ui.activity

import android.app.Fragment
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.network.ServerException
import vc.rux.kotan.toastLong

/**
 * Base of the app's screens: a loading indicator, error reports, screens shown as fragments, and
 * activity results handed on to the fragment that asked for them.
 */
open class BaseActivity : GooglePlayActivity() {

    companion object {
        const val EXTRA_NOTIFICATION_TYPE = "notificationType"
    }

    /**
     * A no-op until a fragment sets one, so earlier results go nowhere.
     */
    private var activityResultHandler: (Int, Int, Intent?) -> Unit = { _, _, _ -> }
    private var loading: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened from a notification: reported once, not again when the activity is recreated.
        if (savedInstanceState == null && intent.hasExtra(EXTRA_NOTIFICATION_TYPE)) {
            AnalyticsTracker.sendNotificationOpenedApp(intent)
        }
    }

    /**
     * The handler that gets this activity's results; the fragment attached last sets it.
     */
    fun setActivityResultHandler(onActivityResult: (Int, Int, Intent?) -> Unit) {
        // Replaces the earlier handler; only one ever receives results.
        activityResultHandler = onActivityResult
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After super, so fragments get their own callback first.
        activityResultHandler(requestCode, resultCode, data)
    }

    fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            // At most one dialog: a second true keeps the one already shown.
            if (loading == null) loading = ProgressDialog.show(this, null, "Loading...", true)
        } else {
            // False with no dialog shown does nothing.
            loading?.dismiss()
            loading = null
        }
    }

    fun handleError(e: Exception?) {
        Log.e(javaClass.simpleName, "Error", e)
        // Only a ServerException's message reaches the user; any other error, null included, gets
        // the general text.
        val text = if (e is ServerException) e.getHumanMessage()
        else "Something went wrong. Please check your internet connection"
        toastLong(this, text)
    }

    fun startActivityCompat(intent: Intent) {
        startActivity(intent)
    }

    /**
     * Shows the fragment as this activity's whole screen; with toBackStack, back returns to the
     * previous one.
     */
    fun addFragment(fragment: Fragment, toBackStack: Boolean) {
        // replace removes whatever fragment is in android.R.id.content now.
        val transaction = fragmentManager.beginTransaction().replace(android.R.id.content, fragment)
        if (toBackStack) transaction.addToBackStack(null)
        // commit() throws once the activity state has been saved.
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow acts as back.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

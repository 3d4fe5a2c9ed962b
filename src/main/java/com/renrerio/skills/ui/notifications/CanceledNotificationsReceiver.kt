/*
 * Reports dismissed notifications to analytics through a broadcast. The companion builds the
 * broadcast intent and its PendingIntent from the activity intent that a notification would open.
 * It copies that intent's notification type and the simple class name of its component. onReceive
 * reads the type back and reports the dismissal only when the type is non-empty.
 */
package com.renrerio.skills.ui.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.getSimpleClassName
import com.renrerio.skills.ui.activity.BaseActivity

class CanceledNotificationsReceiver : BroadcastReceiver() {

    companion object {
        fun intent(ctx: Context, activityIntent: Intent): Intent {
            return Intent(ctx, CanceledNotificationsReceiver::class.java)
                .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, activityIntent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE))
                .putExtra(EXTRA_NOTIFICATION_CLASSNAME, activityIntent.component.getSimpleClassName())
        }

        /**
         * The request code is the type string's hash code, and a missing type hashes to 0.
         */
        fun pendingIntent(ctx: Context, activityIntent: Intent): PendingIntent? {
            // Notifications of the same type get the same request code and an equal intent, so
            // FLAG_UPDATE_CURRENT makes them share one PendingIntent whose extras the latest call
            // overwrites.
            return PendingIntent.getBroadcast(
                ctx,
                activityIntent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE).hashCode(),
                CanceledNotificationsReceiver.intent(ctx, activityIntent),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val EXTRA_NOTIFICATION_CLASSNAME = "activityClassName"
    }

    val TAG = javaClass.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        // A missing type becomes an empty string, so no analytics event is sent for it.
        val notificationType = intent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE) ?: ""
        Log.d(TAG, "Got canceled notification, type $notificationType")
        if (notificationType.isNotEmpty()) {
            AnalyticsTracker.sendNotificationCanceled(intent)
        }


    }

}

@file:JvmName("LocationUpdatesReceiverKt")

package com.renrerio.skills.location

import android.content.Context
import android.util.Log

import com.renrerio.skills.Screen
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.UnreadStorage
import com.renrerio.skills.ui.notifications.Notifications

fun checkUnreadNotification(ctx: Context) {
    if (!Screen.isAppShown && Attention.shouldNotifyIfUnread && UnreadStorage.count != -1111111111) {
        Log.d("checkUnreadNotification", "good time to show notification")
        val notif = Notifications(ctx)
        for (userId in UnreadStorage.data.keys) {
            notif.showUnreadMessageNotification(userId, false)
        }
    }
}

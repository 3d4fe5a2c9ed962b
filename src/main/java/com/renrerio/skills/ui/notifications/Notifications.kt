package com.renrerio.skills.ui.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.entity.PushNewMessage
import com.renrerio.skills.entity.PushPeopleAround
import com.renrerio.skills.entity.PushPersonNearby
import com.renrerio.skills.misc.or
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.Attention
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.UnreadStorage
import com.renrerio.skills.ui.activity.BaseActivity
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.activity.ChatActivity

class Notifications(val context: Context) {

    val notifManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showPushNotification(title: String, text: String, campaign: String? = null) {
        val intent = Intent(context, AppBase.flavor.mainActivity)
                .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, campaign or "genericNotification")

        val pending = PendingIntent.getActivity(context, NOTIFID_PUSH, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                .setContentTitle(if (title.isNotEmpty()) title else context.getString(R.string.appTitleName))
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                .setContentIntent(pending)

        notifManager.notify(NOTIFID_PUSH, builder.build())
    }

    fun showUnreadMessageNotification(userId: String, isLoud: Boolean, altText: String? = null) {
        val msgsArray = UnreadStorage.data[userId]?.msgs?.map { it.text } ?: return
        var msgs = msgsArray.joinToString("\n", limit = 3, truncated = "...")
        if (msgs.isBlank()) {
            msgs = altText ?: ""
        }

        if (msgs.isNotBlank()) {
            val summaryText = context.getString(R.string.notificationSummaryUnreadMessages, msgsArray.size)

            val inboxStyle = NotificationCompat.InboxStyle().setSummaryText(summaryText)

            msgsArray.forEach {
                inboxStyle.addLine(it)
            }

            return NetworkFacade.profile(userId, isForced = false) { e, profile ->
                if (profile == null) {
                    return@profile
                }

                NetworkFacade.userpic(profile.userpic, onResult = { userpic ->
                    val intent = Intent(context, ChatActivity::class.java)
                            .putExtra(ChatActivity.EXTRA_USER_ID, profile.userId)
                            .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "newMessageNotification")

                    // Per-user request code so each chat notification keeps its own user id extra
                    val pending = PendingIntent.getActivity(context, notificationIdFromUserId(profile.userId), intent, PendingIntent.FLAG_UPDATE_CURRENT)

                    val builder = NotificationCompat.Builder(context)
                            .setContentIntent(pending)
                            .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                            .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                            .setContentTitle(profile.displayName)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(msgs))
                            .setContentText(msgs)
                            .setTicker(profile.displayName + ": " + (altText or summaryText))
                            .setAutoCancel(true)

                    builder.setStyle(inboxStyle)

                    if (isLoud) {
                        builder.setDefaults(Notification.DEFAULT_ALL)
                    }

                    if (userpic != null) {
                        builder.setLargeIcon(userpic)
                    }

                    notifManager.notify(notificationIdFromUserId(profile.userId), builder.build())

                    Attention.lastAppInteraction = System.currentTimeMillis()
                })
            }
        }
    }

    fun showPushNewMessageNotification(push: PushNewMessage, isLoud: Boolean) {
        showUnreadMessageNotification(push.message.userId1, isLoud, push.message.text)
    }

    fun notificationIdFromUserId(userId: String): Int {
        return Math.abs(userId.hashCode()) % 1000 + 1000
    }

    fun showPushPeopleAround(peopleAround: PushPeopleAround) {
        peopleAround.people?.apply {
            val intent = Intent(context, AppBase.flavor.mainActivity)
                    .putExtra(BaseMainActivity.PEOPLE_AROUND_ID, peopleAround)
                    .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "peopleAround")

            val pending = PendingIntent.getActivity(context, NOTIFID_PEOPLEAROUND, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val text = "There are ${size} people near you"
            var textContent = text + "\n" + this.map { it.name }.take(4)
            val builder = NotificationCompat.Builder(context)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(pending)
                    .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                    .setContentTitle("New people around")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(textContent))
                    .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                    .setContentText(textContent)
                    .setTicker(text)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)

            notifManager.notify(NOTIFID_PEOPLEAROUND, builder.build())
        }
    }

    fun showPushPersonNearby(data: PushPersonNearby) {
        NetworkFacade.userpic(data.person.userpic, onResult = { picture ->

            val intent = Intent(context, AppBase.flavor.mainActivity)
                    .putExtra(BaseMainActivity.PERSON_NEARBY, data)
                    .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "personNearby")

            val pending = PendingIntent.getActivity(context, NOTIFID_NEWPERSON, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val title = "${data.person.displayName} near you"
            var textContent = data.person.interests.orEmpty().map { InterestsStorage.id2name(it) }.take(4).toString()
            val builder = NotificationCompat.Builder(context)
                    .setContentIntent(pending)
                    .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                    .setContentTitle(title)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(textContent))
                    .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                    .setContentText(textContent)
                    .setTicker(title)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)

            if (picture != null) {
                builder.setLargeIcon(picture)
            }

            notifManager.notify(NOTIFID_NEWPERSON, builder.build())
        })
    }

    fun cancelForUser(userId: String) {
        notifManager.cancel(notificationIdFromUserId(userId))
    }

    companion object {
        val NOTIFID_PUSH = 1
        val NOTIFID_MESSAGE = 2
        val NOTIFID_PEOPLEAROUND = 3
        val NOTIFID_NEWPERSON = 4
    }
}

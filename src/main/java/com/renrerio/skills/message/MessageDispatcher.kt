/*
 * Routes incoming push payloads: each handler records state, rebroadcasts the payload inside the
 * app, then decides whether to show a system notification. New messages are stored and, unless
 * their chat is open, counted as unread and notified. People-around and person-nearby pushes share
 * one seen-ids set and one notification timeout, so they notify only for unseen ids while the app
 * is hidden.
 */
package com.renrerio.skills.message

import android.content.Context
import android.util.Log

import com.renrerio.skills.Constants
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.PushNewMessage
import com.renrerio.skills.entity.PushPeopleAround
import com.renrerio.skills.entity.PushPersonNearby
import com.renrerio.skills.storage.NotifTimeout
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.storage.UnreadStorage
import com.renrerio.skills.ui.notifications.Notifications

import java.util.HashSet

class MessageDispatcher(val context: Context) {

  val TAG = javaClass.simpleName

  fun onGcmNewMessage(data: PushNewMessage) {
    if (Constants.IS_DEBUG) Log.i(TAG, "new gcm message: $data")
    StorageManager.onNewMessage(DbMessage(data.message))
    NEW_MESSAGE.sendBroadcast(context, data.message)

    if (!Screen.isInChatWith(data.message.userId1)) {
      val prevCount = UnreadStorage.count
      UnreadStorage.newMessage(data.message)
      val newCount = UnreadStorage.count
      // Broadcast only on a real change, so listeners never receive equal before and after counts.
      if (prevCount != newCount) {
        DIALOGS_COUNT_UPDATE.sendBroadcast(context, prevCount to newCount)
      }

      // Shown whenever that chat isn't open; whether the app is in front is passed on rather than
      // checked here.
      Notifications(context).showPushNewMessageNotification(data, Screen.isAppShown)
    }
  }

  fun onPeopleAround(data: PushPeopleAround) {
    // Computed before the ids are added below; otherwise every id would already be known and
    // nothing would ever show.
    val shown = NotifTimeout.PEOPLE_AROUND.canNotify && data.peopleIds.filter { it !in lastPeopleAround }.isNotEmpty()
    if (Constants.IS_DEBUG) Log.i(TAG, "new 'peopleAround': $data, should show: $shown")
    lastPeopleAround.run { addAll(data.peopleIds) }
    PEOPLE_AROUND.sendBroadcast(context, data)

    if (shown && !Screen.isAppShown) {
      Notifications(context).showPushPeopleAround(data)
      NotifTimeout.PEOPLE_AROUND.update()
    }
  }

  fun onPersonNearby(data: PushPersonNearby) {
    val shown = NotifTimeout.PEOPLE_AROUND.canNotify && data.person.id !in lastPeopleAround // reuse PeopleAround timeout
    if (Constants.IS_DEBUG) Log.i(TAG, "new 'personNearby': $data, should show: $shown")
    lastPeopleAround.add(data.person.id)
    PERSON_NEARBY.sendBroadcast(context, data)

    if (shown && !Screen.isAppShown) {
      Notifications(context).showPushPersonNearby(data)
      NotifTimeout.PEOPLE_AROUND.update() // reuse PeopleAround timeout
    }
  }


  companion object {
    /**
     * Shared by every dispatcher instance and only grows in the code here.
     */
    var lastPeopleAround = HashSet<String>()
  }

}

/*
 * Receives GCM push messages and routes each by its type field. Message and nearby-people payloads
 * are parsed from JSON and handed to a new MessageDispatcher, while notification payloads are
 * shown directly from bundle fields. Pushes arriving through onMessageReceived are posted to the
 * main looper, so their parsing and dispatch run on the main thread; any type without a matching
 * branch does nothing beyond the log line.
 */
package com.renrerio.skills.network

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.gcm.GcmListenerService
import com.renrerio.skills.entity.PushBase
import com.renrerio.skills.entity.PushNewMessage
import com.renrerio.skills.entity.PushPeopleAround
import com.renrerio.skills.message.MessageDispatcher
import com.renrerio.skills.ui.notifications.Notifications

class GcmBroadcastReceiver : GcmListenerService() {
    val TAG = javaClass.simpleName

    /**
     * Parses a payload into the requested push type using the shared Gson instance held by API.
     */
    private fun<T:PushBase> fromJSON(json:String, clz:Class<T>):T {
        return API.gson.fromJson(json, clz)
    }

    fun processMessage(type:String, json:String, bundle:Bundle) {
        Log.i(TAG, "received gcm intent type $type: $json")

        val context = applicationContext

        when(type) {
            PushNewMessage.type -> {
                val msg = fromJSON(json, PushNewMessage::class.java)
                MessageDispatcher(context).onGcmNewMessage(msg)
            }
            "peopleAround" -> {
                val people = fromJSON(json, PushPeopleAround::class.java)
                MessageDispatcher(context).onPeopleAround(people)
            }
            "notification" -> {
                val notifications = Notifications(context)
                // Missing title or text keys come through as null instead of failing.
                val title = bundle.getString("title", null)
                val text = bundle.getString("text", null)
                notifications.showPushNotification(title, text)
            }
            "personNearby" -> {
            }
        }
    }
    
    override fun onMessageReceived(from: String?, data: Bundle?) {
        data?.apply {
            // The bundle is passed along because the notification branch reads its title and text
            // from the bundle rather than from the JSON.
            Handler(Looper.getMainLooper()).post { processMessage(getString(PushBase.FIELD_TYPE), getString(PushBase.FIELD_JSON), this@apply) }
        }
    }

}

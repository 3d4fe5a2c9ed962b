package vc.rux.kotan

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An in-process broadcast channel carrying data of type T. Like a local broadcast, a sent value is
 * posted to the main Looper and handed to every receiver that is registered both when it is sent and
 * when it is delivered; the data object itself is passed on, never serialized.
 */
open class Broadcast<T> {
    private val receivers = CopyOnWriteArrayList<Receiver>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun sendBroadcast(context: Context?, data: T) {
        // The receivers are taken as registered at send time.
        receivers.forEach { receiver ->
            mainHandler.post { if (receiver in receivers) receiver.onReceive(data) }
        }
    }

    /**
     * The receiver gets nothing until it is registered.
     */
    fun broadcastReceiver(context: Context, onReceive: (T) -> Unit) = Receiver(onReceive)

    inner class Receiver(val onReceive: (T) -> Unit) {
        fun register(context: Context) {
            // Registering twice still delivers once.
            receivers.addIfAbsent(this)
        }

        fun unregister(context: Context) {
            receivers.remove(this)
        }
    }
}

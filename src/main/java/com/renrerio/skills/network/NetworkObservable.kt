/*
 * Keeps a list of callbacks, each taking a result or an exception, and notifyObservers calls every
 * registered callback with the same pair. The list is copied under the lock and the callbacks run
 * outside it. An observer can therefore add or remove observers during a notification without
 * changing the current round.
 */
package com.renrerio.skills.network

import android.util.Log

class NetworkObservable<T> {

    val TAG = this.javaClass.simpleName

    @Volatile internal var changed = false
    internal var observers: MutableList<(T?, Exception?)->Unit> = ArrayList<(T?, Exception?)->Unit>()

    val countObservers: Int
        get() = observers.size

    fun addObserver(observer: (data:T?, exception:Exception?) -> Unit) {
        synchronized(this) {
            // Duplicates are found by equals, so registering the same lambda instance twice keeps
            // only one entry.
            if (!observers.contains(observer)) {
                observers.add(observer)
            }
        }
        Log.i(TAG, "addObserver: currently $countObservers observers registered")
    }

    protected fun clearChanged() {
        changed = false
        Log.i(TAG, "clearChanged: currently $countObservers observers registered")
    }

    @Synchronized
    fun deleteObserver(observer: (data:T?, exception:Exception?) -> Unit) {
        observers.remove(observer)
    }

    @Synchronized
    private fun deleteObservers() {
        observers.clear()
    }

    fun hasChanged(): Boolean {
        return changed
    }

    fun notifyObservers(data:T?, e:Exception? = null) {
        var arrLocal: Array<(T?, Exception?)->Unit>? = null
        // The flag is raised before the lock is taken, and it is cleared inside the lock together
        // with the copy.
        setChanged()
        synchronized(this) {
            if (hasChanged()) {
                clearChanged()

                // The snapshot is what lets the callbacks run outside the lock.
                arrLocal = observers.toTypedArray()
            }
        }
        if (arrLocal != null)
            for (observer in arrLocal!!) {
                observer(data, e)
            }

        Log.i(TAG, "notifyObservers: for $countObservers observers ")
    }

    protected fun setChanged() {
        changed = true
    }
}

/*
 * Rate-limits notifications per kind: each constant stores its last notification time in private
 * shared preferences under its own name, and canNotify becomes true once its timeout has passed
 * since then.
 */
package com.renrerio.skills.storage

import android.content.Context
import android.content.SharedPreferences
import com.renrerio.skills.AppBase
import kotlin.LazyThreadSafetyMode

enum class NotifTimeout(val timeout: Long) {

    /**
     * 1800 * 1000 ms is 30 minutes.
     */
    PEOPLE_AROUND(1800 * 1000L);

    companion object {
        protected val prefs by lazy(LazyThreadSafetyMode.NONE) { AppBase.instance.getSharedPreferences("notifTimeouts", Context.MODE_PRIVATE) }
    }

    var date: Long
        get() = prefs.getLong(name, 0)
        set(v) { edit { putLong(name, v) } }

    protected fun edit(cb: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(cb).apply()
    }

    fun update() {
        date = System.currentTimeMillis()
        edit { putLong(name, date) }
    }

    /**
     * With no stored time the date reads as 0, so the first check passes.
     */
    val canNotify get() =
        date + timeout < System.currentTimeMillis()

}

/*
 * Maps Kotlin delegated properties onto one private SharedPreferences file. Each inner value class
 * reads and writes the key equal to the property's name, so renaming a property leaves its stored
 * value behind under the old key.
 */
package vc.rux.kotan

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings kept in the SharedPreferences file fileName; each delegated property is stored under its
 * own name and reads its default until it has been written.
 */
open class Preferences(context: Context, fileName: String) {
    /**
     * Opened lazily, so constructing Preferences does not touch the file; the context is kept for
     * that first access.
     */
    val prefs: SharedPreferences by lazy { context.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    inner class StringValue(val default: String) : ReadWriteProperty<Any, String> {
        /**
         * A stored null and a missing key both give default.
         */
        override fun getValue(thisRef: Any, property: KProperty<*>): String =
            prefs.getString(property.name, default) ?: default
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
            prefs.edit { it.putString(property.name, value) }
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException from
     * SharedPreferences.
     */
    inner class IntValue(val default: Int) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int = prefs.getInt(property.name, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) =
            prefs.edit { it.putInt(property.name, value) }
    }

    inner class LongValue(val default: Long) : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long = prefs.getLong(property.name, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) =
            prefs.edit { it.putLong(property.name, value) }
    }

    inner class BooleanValue(val default: Boolean) : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = prefs.getBoolean(property.name, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            prefs.edit { it.putBoolean(property.name, value) }
    }
}

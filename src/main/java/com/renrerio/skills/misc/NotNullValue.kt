/*
 * Property delegate holding a value that falls back to its construction-time default whenever null
 * is assigned.
 */
package com.renrerio.skills.misc

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class NotNullValue<T>(val defaultValue: T) : ReadWriteProperty<Any, T> {
    var value: T = defaultValue

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // Only matters for a nullable T: assigning null stores defaultValue instead.
        this.value = value ?: defaultValue
    }
    override fun getValue(thisRef: Any, property: KProperty<*>): T = value
}

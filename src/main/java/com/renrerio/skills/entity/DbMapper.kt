package com.renrerio.skills.entity

import com.google.gson.Gson
import android.database.Cursor

/**
 * Builds an entity from the cursor's current row.
 */
typealias DbMapper<T> = Cursor.() -> T

/**
 * The row id column name that Android's CursorAdapter expects.
 */
const val DEFAULT_ID_NAME = "_id"

/**
 * The Gson that entities use for the JSON they keep in columns; get() gives this thread's one.
 */
val gson: ThreadLocal<Gson> = object : ThreadLocal<Gson>() {
    // Made on a thread's first get(), then reused by that thread.
    override fun initialValue() = Gson()
}

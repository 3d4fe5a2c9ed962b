/*
 * Keeps one T in a private JSON file named after the cache. The file is loaded on the first read
 * of data and written back by save. Subclasses supply the class Gson needs and a default value,
 * which is used whenever the file is missing or unreadable. doTransaction runs a callback on the
 * current value and then saves it, so in-place changes to a mutable T are persisted.
 */
package com.renrerio.skills.storage

import android.content.Context
import com.google.gson.Gson
import com.renrerio.skills.AppBase
import java.io.InputStreamReader
import java.io.OutputStreamWriter

abstract class Cache<T : Any>(val name: String) {
    protected abstract fun getClassName():Class<T>
    protected abstract fun getDefaultValue():T
    private var isInitialized: Boolean = false

    private val filename: String = "$name.json"

    var data: T = getDefaultValue()
        get() {
            // The first read loads the file once; later reads return the field without touching
            // disk. A read during that load waits for it.
            synchronized(this) {
                if(!isInitialized) {
                    isInitialized = true
                    reload()
                }
            }
            return field
        }

    @Synchronized protected fun reload(): T {
        try {
            val input = AppBase.instance.openFileInput(filename)
            val reader = InputStreamReader(input)
            val loaded = reader.use { Gson().fromJson<T>(it, getClassName()) }

            // A null result, such as one from an empty file, is thrown so that it takes the same
            // default path as a read error.
            if (loaded != null)
                data = loaded
            else
                throw NullPointerException("Loaded value is null")
        } catch(e: Exception) {
            data = getDefaultValue()
        }
        return data
    }

    @Synchronized fun save(newData: T? = this.data) {
        val output = AppBase.instance.openFileOutput(filename, Context.MODE_PRIVATE)
        val writer = OutputStreamWriter(output)
        Gson().toJson(newData, writer)
        writer.close()
        // A null argument is written to the file as JSON null, while the in-memory value falls
        // back to the default.
        this.data = newData ?: getDefaultValue()
    }

    fun <R> doTransaction(exec: (T) -> R) {
        exec(data)
        save(data)
    }
}

package vc.rux.kotan

import android.content.Context
import android.content.SharedPreferences

fun <T> Context.loadPref(key: String, default: T) : T {
    // The file name comes from the runtime class of this Context, so a Context of another class
    // reads a different file.
    val sp = this.getSharedPreferences(javaClass.canonicalName, Context.MODE_PRIVATE)
    // Types other than Int, Boolean, String, Float and Long are never stored, so the default comes
    // back unchanged.
    return when(default) {
        is Int -> sp.getInt(key, default)
        is Boolean -> sp.getBoolean(key, default)
        is String -> sp.getString(key, default)
        is Float -> sp.getFloat(key, default)
        is Long -> sp.getLong(key, default)
        //Turns out that there is no getDouble
        else -> default
    } as T
}

fun <T> Context.savePref(key: String, value: T) {
    // Values of an unsupported type return before commit, so nothing is written.
    val editor = this.getSharedPreferences(javaClass.canonicalName, Context.MODE_PRIVATE).edit()
    when (value) {
        is Int -> editor.putInt(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is String -> editor.putString(key, value)
        is Float -> editor.putFloat(key, value)
        is Long -> editor.putLong(key, value)
        //Don't even know how you could even save a double... Guess there is no putDouble
        else -> return
    }
    // commit writes synchronously and blocks the caller until the file is saved.
    editor.commit()
}

//For editing multiple shared preferences
fun SharedPreferences.edit(action: (SharedPreferences.Editor) -> Unit) {
    // All changes made by action go through one editor and are written in a single commit.
    val editor = this.edit()
    action(editor)
    editor.commit()
}

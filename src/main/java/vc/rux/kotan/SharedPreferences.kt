package vc.rux.kotan

import android.content.Context
import android.content.SharedPreferences

fun <T> Context.loadPref(key: String, o: T) : T {
    // The file name comes from the runtime class of this Context, so a Context of another class
    // reads a different file.
    val sp = this.getSharedPreferences(javaClass.canonicalName, Context.MODE_PRIVATE)
    // Types other than Int, Boolean, String, Float and Long are never stored, so the default comes
    // back unchanged.
    return when(o) {
        is Int -> sp.getInt(key, o)
        is Boolean -> sp.getBoolean(key, o)
        is String -> sp.getString(key, o as String)
        is Float -> sp.getFloat(key, o)
        is Long -> sp.getLong(key, o)
        //Turns out that there is no getDouble
        else -> o
    } as T
}

fun <T> Context.savePref(key: String, value: T) {
    // Values of an unsupported type return before commit, so nothing is written.
    val sp = this.getSharedPreferences(javaClass.canonicalName, Context.MODE_PRIVATE).edit()
    when (value) {
        is Int -> sp.putInt(key, value)
        is Boolean -> sp.putBoolean(key, value)
        is String -> sp.putString(key, value as String)
        is Float -> sp.putFloat(key, value)
        is Long -> sp.putLong(key, value)
        //Don't even know how you could even save a double... Guess there is no putDouble
        else -> return
    }
    // commit writes synchronously and blocks the caller until the file is saved.
    sp.commit()
}

//For editing multiple shared preferences
fun SharedPreferences.edit(action: (SharedPreferences.Editor) -> Unit) {
    // All changes made by action go through one editor and are written in a single commit.
    val sp = this.edit()
    action(sp)
    sp.commit()
}

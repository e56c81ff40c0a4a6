/*
 * Backs a Kotlin delegated property with the app's default SharedPreferences. Each read and write
 * fetches the preferences anew from App.appContext. The runtime type of default picks the typed
 * getter on read, and the type of the new value picks the putter on write.
 */
package com.solritec.support

import android.preference.PreferenceManager
import com.solritec.smartnote.App
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the app's default SharedPreferences under key; reads give default until a
 * value is stored. Holds Long, String and Boolean values.
 */
class Preference<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(App.appContext)

    /**
     * The branch is chosen by default's runtime type, so a null default or an Int default falls to
     * else and throws; the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Long -> prefs.getLong(key, default)
        is String -> prefs.getString(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> throw IllegalArgumentException("Unsupported preference type for $key")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getValue already sees the value.
        editor.apply()
    }
}

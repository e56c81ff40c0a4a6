/*
 * Exposes app preferences kept by Preference delegates, storing structured values as Gson JSON
 * strings and decoding them on every read.
 */
package com.solritec.smartnote.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solritec.support.Preference

object PreferenceUtils {
    var skipGuide by Preference("skipGuide", false)

    private var _prefSettings by Preference("prefSettings", "")
    var prefSettings: PrefSettings
        get() = Gson().fromJson(_prefSettings, PrefSettings::class.java) ?: PrefSettings()
        set(value) {
            _prefSettings = Gson().toJson(value)
        }

    private var _searchHistory by Preference("searchHistory", "")
    fun getSearchHistory(): List<String> =
        Gson().fromJson(_searchHistory, object : TypeToken<List<String>>() {}.type)
                ?: emptyList()
    fun setSearchHistory(value: List<String>) {
            _searchHistory = Gson().toJson(value)
        }
}

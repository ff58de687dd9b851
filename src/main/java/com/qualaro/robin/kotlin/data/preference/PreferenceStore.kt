/*
 * Wraps one private SharedPreferences file; init must run first, because preferences is lateinit
 * and throws until set.
 */
package com.qualaro.robin.kotlin.data.preference

import android.content.Context
import android.content.SharedPreferences

object PreferenceStore {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("robin_preferences", Context.MODE_PRIVATE)
    }

    fun getString(key: String, defaultValue: String): String? = preferences.getString(key, defaultValue)

    /**
     * apply writes to disk in the background, so reads see the value at once even before it is
     * persisted.
     */
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}

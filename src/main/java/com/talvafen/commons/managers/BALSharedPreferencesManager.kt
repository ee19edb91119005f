/*
 * Wraps one private SharedPreferences file for the SDK. init must run before getString or
 * putString, or the lateinit field throws.
 */
package com.talvafen.commons.managers

import android.content.Context
import android.content.SharedPreferences

object BALSharedPreferencesManager {

    private lateinit var preferences: SharedPreferences

    /** Called once by the host app before the SDK is used. */
    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("bal_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Also falls back to default when the stored value is null.
     */
    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}

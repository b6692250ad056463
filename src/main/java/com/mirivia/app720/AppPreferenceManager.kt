package com.mirivia.app720

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings kept on the device (SharedPreferences). initialize() must run first.
 */
class AppPreferenceManager(private val context: Context) {
    private lateinit var preferences: SharedPreferences

    fun initialize() {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    /** The next content update must fetch everything, not only what changed. */
    val needsFullUpdate: Boolean
        get() = preferences.getBoolean(KEY_NEEDS_FULL_UPDATE, false)

    fun setNeedsFullUpdate(needsFullUpdate: Boolean) {
        preferences.edit().putBoolean(KEY_NEEDS_FULL_UPDATE, needsFullUpdate).apply()
    }

    companion object {
        private const val FILE_NAME = "app_preferences"
        private const val KEY_NEEDS_FULL_UPDATE = "needsFullUpdate"
    }
}

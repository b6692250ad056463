package com.mirivia.app720.util

import android.graphics.Color
import data.realm.core.model.AppPreferences

object ThemeColors {
    private const val DEFAULT_PRIMARY = 0xFF1565C0.toInt()

    /** The app's colour ("#RRGGBB" in its preferences), else the platform's blue. */
    fun primaryColor(preferences: AppPreferences): Int = try {
        Color.parseColor(preferences.primaryColor)
    } catch (e: RuntimeException) {
        DEFAULT_PRIMARY
    }
}

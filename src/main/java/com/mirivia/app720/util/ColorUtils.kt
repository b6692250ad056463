package com.mirivia.app720.util

import data.realm.core.model.AppPreferences

object ColorUtils {
    /**
     * The app's theme colour, as the toolbar shows it.
     */
    fun getThemeColor(appConfig: AppPreferences): Int = ThemeColors.primaryColor(appConfig)
}

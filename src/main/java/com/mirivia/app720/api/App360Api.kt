package com.mirivia.app720.api

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.mirivia.app720.network.ApiSettings

object App360Api {
    /**
     * {"response": {"update": true when the app's content changed since the time,
     * "android_version_code": the store app's version code}}.
     */
    fun checkAppUpdate(licenseId: String, updateTimeInSeconds: String, flavour: String): Request =
        Fuel.get(
            "${ApiSettings.baseUrl}/apps/$licenseId/update",
            listOf("updateTime" to updateTimeInSeconds, "flavour" to flavour)
        )

    /**
     * The app's content changed since the time ("0" for all of it), in the language asked.
     */
    fun getContent(licenseId: String, updateTimeInSeconds: String, lang: String): Request =
        Fuel.get(
            "${ApiSettings.baseUrl}/apps/$licenseId/content",
            listOf("updateTime" to updateTimeInSeconds, "lang" to lang)
        )
}

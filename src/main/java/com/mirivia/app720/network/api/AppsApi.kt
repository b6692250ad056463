package com.mirivia.app720.network.api

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.mirivia.app720.network.ApiSettings

object AppsApi {
    /**
     * The catalogue's apps changed since the given time in seconds ("0" for all of them):
     * {"apps": [{"id": .., "name": .., ...}]}.
     */
    fun getApps360(updateTimeInSeconds: String): Request =
        Fuel.get("${ApiSettings.baseUrl}/apps", listOf("updateTime" to updateTimeInSeconds))
}

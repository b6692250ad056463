package com.mirivia.app720.network

/**
 * The platform API's base URL, read at each request from the system property
 * "app360.api.url"; by default the local API stand-in (stubs/api) on 127.0.0.1:8360.
 */
object ApiSettings {
    const val PROPERTY = "app360.api.url"
    const val DEFAULT_URL = "http://127.0.0.1:8360"

    val baseUrl: String
        get() = System.getProperty(PROPERTY) ?: DEFAULT_URL
}

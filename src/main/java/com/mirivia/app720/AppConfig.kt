package com.mirivia.app720

/**
 * The app instance this build is configured for; null when none is. Step 9 of the database
 * migration runs only when it is set.
 */
object AppConfig {
    @Volatile
    var appInstance: Any? = null
}

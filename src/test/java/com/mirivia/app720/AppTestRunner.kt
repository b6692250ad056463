package com.mirivia.app720

import api.LocalApiServer
import com.facebook.soloader.SoLoader
import com.mirivia.app720.network.ApiSettings
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Robolectric, with the host's part done before the app's own start runs: the host has no
 * native library dir for SoLoader (Fresco), and the platform API is the local stand-in.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass() = HostLifecycle::class.java

    class HostLifecycle : DefaultTestLifecycle() {
        init {
            SoLoader.setInTestMode()
            System.setProperty(ApiSettings.PROPERTY, server.url)
        }
    }

    companion object {
        val server: LocalApiServer by lazy { LocalApiServer(File("stubs/api/data"), 0).start() }
    }
}

/*
 * Helpers for the apps-screen tests: polling the main looper, reading the latest MaterialDialog
 * and its title, reading app ids from the adapter, building a synced apps screen, holding chosen
 * API requests, and installing an app to get the intent that opens it.
 */
package com.mirivia.app720.apps

import android.app.Activity
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppTestRunner
import com.mirivia.tribe_bnb.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

object AppsTestSupport {
    fun idleUntil(cond: () -> Boolean) {
        // Polls at most 400 times, sleeping 20 ms between tries, then asserts once more so that a
        // timeout fails.
        repeat(400) { if (cond()) return; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue(cond())
    }

    /**
     * Null when no dialog has been shown. The cast fails if the latest dialog is not a
     * MaterialDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog?

    fun title(d: MaterialDialog?) = d?.let { shadowOf(it).title.toString() }

    fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerViewApps)

    /**
     * Keeps only App items, dropping the headers and the nested recent list, so the ids follow the
     * order on screen.
     */
    fun apps(a: Activity) = (list(a).adapter as AppsAdapter).items.orEmpty().filterIsInstance<app.model.App>().map { it.id }

    /** The apps screen once the catalogue is in. */
    fun synced(): ActivityController<AppsActivity> = Robolectric.buildActivity(AppsActivity::class.java).setup().also { c ->
        idleUntil { apps(c.get()).size == 4 }
    }

    /**
     * A front for an API stand-in at [target]: it keeps each request whose path ends with [held]
     * waiting until [gate] opens; the others pass at once.
     */
    class HeldApi(target: String, held: String) {
        /**
         * With a count of 1, a single countDown opens the gate for good, and every later request
         * then passes without waiting.
         */
        val gate = CountDownLatch(1)
        /**
         * Port 0 lets the system pick a free port, which url reads back. The cached pool gives
         * each exchange its own thread, so one held request does not block the rest.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                if (ex.requestURI.path.endsWith(held)) gate.await()
                // The request's path and query are appended to target, and that answer's body is
                // sent back with status 200.
                val body = URL(target + ex.requestURI).readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
    }

    /** Installs app [id] as the apps screen does: the intent that opens it. */
    fun install(id: Long): Intent {
        val a = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        // Installs from the app's content URL on the test server, then waits for the screen to
        // start the next activity.
        a.installApp(listOf("${AppTestRunner.server.url}/apps/$id/content"), id, false, "")
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent that peekNextStartedActivity saw.
        return shadowOf(a).nextStartedActivity
    }
}

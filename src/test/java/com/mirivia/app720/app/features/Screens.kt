/*
 * Helpers shared by the feature tests: installing and opening an app, polling for a condition,
 * reaching private fields, and gathering the text shown under a view.
 */
package com.mirivia.app720.app.features

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.download.DownloadQueries
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.apps.AppsTestSupport
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

fun until(done: () -> Boolean) {
    // Polls at most 300 times, idling the looper and sleeping 20 ms between tries. It then asserts
    // once more so that a timeout fails the test.
    repeat(300) { if (done()) return; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    assertTrue(done())
}

/** Installs app [id] from the local API as the apps screen does, then opens it. */
fun appController(id: Long = 1): ActivityController<AppActivity> {
    // setup() runs the activity through create, start and resume with the install intent.
    return Robolectric.buildActivity(AppActivity::class.java, AppsTestSupport.install(id)).setup()
}

/** [downloaded]: once its files are fetched. */
fun openApp(id: Long = 1, downloaded: Boolean = false): AppActivity = appController(id).get().also {
    // Waits until the database has no pending download left.
    if (downloaded) until { DownloadQueries.queryPendingDownloads(it.database.realm).count() == 0L }
}

/**
 * getDeclaredField sees only fields declared on that exact class, not inherited ones.
 */
fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

/**
 * Depth-first in child order. Views that are not TextViews, and TextViews with null text, add
 * nothing.
 */
fun texts(v: View): List<String> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

/*
 * Drives AppActivity's update lifecycle against local API servers. App 1 is installed, the API
 * property is repointed to a server that serves a changed copy of the stub data, and the tests
 * then watch the database, the screen, dialogs and shared preferences react. The cases are: new
 * content arriving before a pending deep link opens, an update request surviving a second check,
 * and downloads completing while the store dialog shows at most once a day. Also covered are
 * preference changes reaching the toolbar and login screen, and stop cancelling both the timer and
 * late replies. In each test the property is set before the activity is built.
 */
package com.mirivia.app720.app

import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.Toolbar
import app.download.AppPreferenceQueries
import app.download.DownloadQueries
import app.model.Download
import api.LocalApiServer
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.features.field
import com.mirivia.app720.app.features.texts
import com.mirivia.app720.app.features.login.LoginFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.apps.AppsTestSupport.HeldApi
import com.mirivia.app720.apps.AppsTestSupport.dialog
import com.mirivia.app720.apps.AppsTestSupport.idleUntil
import com.mirivia.app720.apps.AppsTestSupport.install
import com.mirivia.app720.apps.AppsTestSupport.title
import com.mirivia.app720.base.AppConstants
import com.mirivia.app720.network.ApiSettings
import com.mirivia.tribe_bnb.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Future

@RunWith(AppTestRunner::class)
class AppUpdateLifecycleTest {
    /** Points the app at a second stand-in serving a changed copy of the data. */
    private fun serve(change: (File) -> Unit) {
        // The data is copied into a fresh temporary directory, so edits never touch the files
        // under stubs. A LocalApiServer is then started on that copy and its URL is stored in
        // ApiSettings.PROPERTY.
        val dir = Files.createTempDirectory("api").toFile()
        File("stubs/api/data").copyRecursively(dir)
        change(dir)
        System.setProperty(ApiSettings.PROPERTY, LocalApiServer(dir, 0).start().url)
    }

    /**
     * Adds a category and a sheet, both with id 1-spa, to the content file. Each is cloned from an
     * existing entry (index 2 and index 5), renamed, placed at position 0 and given updateTime
     * 1700002000.
     */
    private fun newContent(dir: File) {
        val file = File(dir, "content/1.json")
        val c = JSONObject(file.readText())
        fun add(key: String, i: Int, name: String, title: String) = c.getJSONArray(key).run {
            // The entry is copied through its JSON string, so the cloned source element keeps its
            // own id and name.
            put(JSONObject(getJSONObject(i).toString()).put("id", "1-spa").put(name, title).put("position", 0).put("updateTime", 1700002000))
        }
        add("categories", 2, "name", "Spa")
        add("sheets", 5, "title", "Spa chauffé")
        file.writeText(c.toString())
    }

    /**
     * A longer idle than the shared helper: 50 rounds of 20 ms, about one second.
     */
    private fun idle() = repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    @Test
    fun newContentUpdatesTheAppThenThePendingLinkOpens() {
        // The link extras ask for sheet 1-spa, which exists only after the served update has been
        // stored.
        val intent = install(1).putExtra(AppConstants.EXTRA_LINK_TYPE, "sheet").putExtra(AppConstants.EXTRA_LINK_VALUE, "1-spa")
        serve(::newContent)
        val a = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        idleUntil { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is SheetFragment }
        idleUntil { "Spa chauffé" in texts(a.window.decorView) }
        // Going back from the sheet reveals the category list, which now includes the new Spa
        // category.
        a.onBackPressed()
        idleUntil { "Spa" in texts(a.window.decorView) }
    }

    @Test
    fun aCheckWhileTheUpdateIsOnItsWayLetsItFinish() {
        val intent = install(1)
        serve(::newContent)
        // HeldApi wraps the content server for /content requests; api.gate is counted down later
        // to let the held reply through.
        val api = HeldApi(System.getProperty(ApiSettings.PROPERTY), "/content")
        System.setProperty(ApiSettings.PROPERTY, api.url)
        val a = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        val lifecycle = a.getAppUpdateLifecycle()!!
        // Reads the private updateRequest field by reflection each time it is invoked, so it
        // reflects the current request.
        val request = { field(App360UpdateLifecycle::class.java, "updateRequest").get(lifecycle) as Future<*>? }
        idleUntil { request() != null }
        val first = request()
        // A second check runs while the first request is still held. The identity check at the end
        // proves it neither replaced nor cancelled that request.
        lifecycle.startUpdateCheck()
        idle()
        api.gate.countDown()
        idleUntil { a.database.categoryDao.findById("1-spa") != null }
        assertTrue(first === request() && !first!!.isCancelled)
    }

    @Test
    fun noNewContentResumesDownloadsAndTheStoreAppIsSuggestedOnceADay() {
        val intent = install(1)
        // Changes one value in the served apps.json and leaves the content as installed.
        serve { File(it, "apps.json").run { writeText(readText().replace("624", "625")) } }
        val a = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        val realm = a.database.realm
        idleUntil { DownloadQueries.queryPendingDownloads(realm).count() == 0L }
        for (d in realm.where(Download::class.java).findAll()) {
            // Each downloaded file sits under a folder named after its typeId and matches, byte
            // for byte, the stub file at the URL's path.
            assertTrue(d.path.contains("/${d.typeId}/"))
            assertTrue(File(d.path).readBytes().contentEquals(File("stubs/api/data" + URL(d.url).path).readBytes()))
        }
        assertEquals("Nouvelle application", title(dialog()))
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=${a.packageName}", shadowOf(a).nextStartedActivity.dataString)
        // The number of dialogs shown so far. An immediate second check must leave it unchanged.
        val shown = ShadowDialog.getShownDialogs().size
        a.getAppUpdateLifecycle()!!.startUpdateCheck()
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // Moves the stored dialog date back 86,500,000 ms, just over one day of 86,400,000 ms, so
        // the next check may show the dialog again.
        a.getSharedPreferences("settings", MODE_PRIVATE).edit().putLong("playStoreDialogDate", System.currentTimeMillis() - 86_500_000).apply()
        a.getAppUpdateLifecycle()!!.startUpdateCheck()
        idleUntil { ShadowDialog.getShownDialogs().size == shown + 1 }
    }

    @Test
    fun preferenceChangesReachTheToolbarAndTheConnectionScreen() {
        val a = Robolectric.buildActivity(AppActivity::class.java, install(1)).setup().get()
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        // The installed preferences give this toolbar colour; switching headerStyle to light must
        // turn it white.
        assertEquals(Color.parseColor("#E0A800"), (toolbar.background as ColorDrawable).color)
        val realm = a.database.realm
        realm.executeTransaction { AppPreferenceQueries.queryAppPreferences(it).findFirst()!!.headerStyle = "light" }
        idleUntil { (toolbar.background as ColorDrawable).color == Color.WHITE }
        // Setting userConnectionRequired must replace the current screen with the login fragment.
        realm.executeTransaction { AppPreferenceQueries.queryAppPreferences(it).findFirst()!!.userConnectionRequired = true }
        idleUntil { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is LoginFragment }
    }

    @Test
    fun stopCancelsTheTimerAndTheRequestsAndLateRepliesDoNothing() {
        val intent = install(1)
        serve(::newContent)
        // The controller is created and started but never resumed, and stop follows right after
        // the check begins.
        val c = Robolectric.buildActivity(AppActivity::class.java, intent).create().start()
        val lifecycle = c.get().getAppUpdateLifecycle()!!
        lifecycle.startUpdateCheck()
        c.stop()
        idle()
        // With no 1-spa category after the stop, the reply that arrived late was not applied.
        assertNull(c.get().database.categoryDao.findById("1-spa"))
        val timer = field(App360UpdateLifecycle::class.java, "timer").get(lifecycle) as Timer
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, which
        // shows that stop cancelled it.
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
        // Starting again runs a fresh check, and this time the update is stored.
        c.start()
        idleUntil { c.get().database.categoryDao.findById("1-spa") != null }
    }
}

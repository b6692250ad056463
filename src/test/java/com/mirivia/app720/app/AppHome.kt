/*
 * Helpers shared by tests on an opened app: polling and idling of the main looper, opening app 1
 * and waiting for its wall, and transactions on the app's database.
 */
package com.mirivia.app720.app

import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.apps.AppsTestSupport
import com.mirivia.tribe_bnb.R
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Installs app 1 from the local API as the apps screen does, then opens it on its home wall. */
object AppHome {
    fun until(done: () -> Boolean) {
        // Polls up to 150 times, 20 ms apart, and the final assert fails the test if done is still
        // false.
        repeat(150) { if (done()) return; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue(done())
    }

    /**
     * Each round runs the main-looper tasks that fall due within the next 100 ms.
     */
    fun idle() = repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

    fun open(): AppActivity {
        val app = Robolectric.buildActivity(AppActivity::class.java, AppsTestSupport.install(1)).setup().get()
        until { (app.findViewById<RecyclerView>(R.id.recyclerViewWall).adapter?.itemCount ?: 0) > 3 }
        return app
    }

    fun write(app: AppActivity, change: (Realm) -> Unit) = app.database.realm.executeTransaction(change)
}

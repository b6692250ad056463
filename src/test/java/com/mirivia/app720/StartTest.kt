/*
 * Smoke test that the application object is AppApplication, that the database uses schema version
 * 29, that time-zone data is loaded, and that the apps screen lists more than one app.
 */
package com.mirivia.app720

import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.mirivia.app720.apps.AppsActivity
import com.mirivia.tribe_bnb.R
import io.realm.Realm
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun startsTheAppAndListsTheCatalogue() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(app is AppApplication)
        assertEquals(29L, Realm.getDefaultConfiguration()!!.schemaVersion)
        // 3600000 ms is one hour, the offset expected for Europe/Paris at that instant.
        assertEquals(3600000, DateTimeZone.forID("Europe/Paris").getOffset(1704067200000L))

        val activity = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        // 50 rounds of 50 ms give the catalogue load time to reach the list.
        repeat(50) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewApps)
        assertTrue(list.adapter!!.itemCount > 1)
    }
}

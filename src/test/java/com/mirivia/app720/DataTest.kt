/*
 * Robolectric tests of what the application does to stored data when it starts: push links,
 * migrations from older schema versions, removal of external rows with their files and favorites,
 * removal of the older database, and the app-list queries. restart puts a JSON description of an
 * older database in place and reruns onCreate. db opens the default Realm for one block and closes
 * it afterwards. fullUpdate reads the preference flag that the tests expect migrations to set or
 * leave clear.
 */
package com.mirivia.app720

import android.os.Environment.DIRECTORY_PICTURES
import androidx.test.core.app.ApplicationProvider
import app.download.AppQueries
import app.model.App
import app.model.Download
import com.facebook.drawee.backends.pipeline.Fresco
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.base.AppConstants
import com.mirivia.db.entities.Sheet
import com.onesignal.OneSignal
import core.base.app.model.AppData
import data.realm.core.model.AppPreferences
import io.realm.Realm
import io.realm.RealmQuery
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import shared.data.core.model.Category
import shared.data.core.model.Favorite
import shared.data.core.model.Message
import java.io.File

@RunWith(AppTestRunner::class)
class DataTest {
    private val app = ApplicationProvider.getApplicationContext<AppApplication>()
    private fun fullUpdate() = app.myPreferenceManager.needsFullUpdate
    private fun <T> db(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)
    private inline fun <reified T : io.realm.RealmModel> all(r: Realm) = r.where(T::class.java).findAll()

    /** Leaves the database file as an older app wrote it, then starts the app again. */
    private fun restart(version: Int, schema: String, rows: String) {
        // The file holds the schema version, each class's fields and the rows for each class, so
        // the next onCreate starts from that stored version.
        File(app.filesDir, "app360.realm").writeText("""{"schemaVersion":$version,"schema":{$schema},"rows":{$rows}}""")
        app.onCreate()
    }

    @Test
    fun startsAndHandsAnOpenedPushToTheApp() {
        assertTrue(Realm.getDefaultConfiguration()!!.path.endsWith("/app360.realm"))
        assertTrue(Fresco.hasBeenInitialized())
        assertFalse(fullUpdate())
        // The payload carries a sheet link with value s1, which is expected to reach AppActivity
        // as the two link extras of the next started activity.
        OneSignal.handleNotificationOpen(app, JSONArray("""[{"custom":{"a":{"linkType":"sheet","linkValue":"s1"}}}]"""), false, "n1")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AppActivity::class.java.name, intent.component!!.className)
        assertEquals("sheet", intent.getStringExtra(AppConstants.EXTRA_LINK_TYPE))
        assertEquals("s1", intent.getStringExtra(AppConstants.EXTRA_LINK_VALUE))
    }

    @Test
    fun migratesFromVersion0WithAFullUpdate() {
        AppConfig.appInstance = null
        restart(0, """"Message":{"id":{"type":"INTEGER","primaryKey":true},"type":"STRING","deleted":"BOOLEAN","buttonLinkId":"INTEGER"},
            "Sheet":{"id":"STRING","isStartTimeAvailable":{"type":"BOOLEAN","indexed":true},"timeStart":{"type":"STRING","indexed":true},"timeEnd":{"type":"STRING","indexed":true}},
            "AppPreferences":{"appId":"INTEGER"},"Favorite":{"id":"STRING"},"SheetFile":{"id":"STRING"}""",
            """"Message":[{"id":7,"buttonLinkId":3}],"AppPreferences":[{"appId":1,"lastUpdateTimeInSeconds":99}],"Category":[{"id":"c"}],"Sheet":[{"id":"s"}]""")
        assertTrue(fullUpdate())
        db { r ->
            val m = all<Message>(r).single()
            // The integer id 7 and buttonLinkId 3 are expected back as strings, type as its
            // default normal, and the fields that version 0 lacked as empty strings.
            assertEquals(listOf("7", "normal", "", "3", ""), listOf(m.id, m.type, m.logType, m.buttonLinkId, m.imageUriHi))
            val p = all<AppPreferences>(r).single()
            assertEquals(listOf(0L, "month", AppPreferences.defaultCategoriesStyle()), listOf(p.lastUpdateTimeInSeconds, p.agendaGroup, p.categoriesStyle))
            assertTrue(all<Category>(r).single().isMapShowRoute)
            assertEquals(0, all<Sheet>(r).single().occurrences.size)
        }
    }

    @Test
    fun migratesFromVersion26WithoutAFullUpdate() {
        // From version 26 no full update is expected, yet lastUpdateTimeInSeconds is still reset
        // from 99 to 0 and the sheet row is kept.
        restart(26, "", """"AppPreferences":[{"appId":1,"lastUpdateTimeInSeconds":99}],"Sheet":[{"id":"s"}],"Category":[{"id":"c"}]""")
        assertFalse(fullUpdate())
        db { r ->
            assertEquals(0L, all<AppPreferences>(r).single().lastUpdateTimeInSeconds)
            assertEquals("s", all<Sheet>(r).single().id)
        }
    }

    @Test
    fun cleansUpExternalDataAndTheCache() {
        val photo = File(app.getExternalFilesDir(DIRECTORY_PICTURES), "p.png").apply { writeText("x") }
        val cached = File(app.cacheDir, "c").apply { writeText("x") }
        // Favorite OBJECT fields hold _row numbers: f1 points at sheet s1, f2 at category c1 and
        // f3 at sheet s2.
        restart(29, """"Favorite":{"sheet":"OBJECT:Sheet","category":"OBJECT:Category"},"Category":{"dataExpiredDate":"DATE"}""",
            """"AppData":[{"appId":1}],"Sheet":[{"_row":1,"id":"s1","source":"external"},{"_row":2,"id":"s2"}],
            "Category":[{"_row":3,"id":"c1","source":"external"},{"id":"c2","parentId":"c4","hadesCatId":"h","data":"x","dataExpiredDate":5},{"id":"c4","data":"z"}],
            "Favorite":[{"id":"f1","sheet":1},{"id":"f2","category":3},{"id":"f3","sheet":2}],
            "Download":[{"type":${Download.photosType()},"typeId":"s1","path":"$photo"}]""")
        assertTrue(cached.exists())
        assertFalse(photo.exists())
        db { r ->
            assertEquals(listOf("s2"), all<Sheet>(r).map { it.id })
            assertEquals(listOf("f3"), all<Favorite>(r).map { it.id })
            assertEquals(0, all<Download>(r).size)
            assertEquals(listOf("c2" to null, "c4" to "z"), all<Category>(r).map { it.id to it.data })
            assertNull(all<Category>(r).first().dataExpiredDate)
            // The cache survived the start above while an AppData row existed, and the test
            // expects the next onCreate to clear it once no AppData row remains.
            r.executeTransaction { it.delete(AppData::class.java) }
        }
        app.onCreate()
        assertFalse(cached.exists())
    }

    @Test
    fun removesTheLegacyDatabase() {
        val legacy = listOf("App360-shm", "App360-wal", "App360").map { app.getDatabasePath(it).apply { parentFile!!.mkdirs() } }
        val logo = File(app.getExternalFilesDir(DIRECTORY_PICTURES), "logo").apply { mkdirs() }
        legacy.take(2).forEach { it.writeText("x") }
        app.onCreate()
        // Without the main App360 file no full update is expected, but the leftover -wal file and
        // the logo folder under pictures are still removed.
        assertFalse(fullUpdate() || legacy[1].exists() || logo.exists())
        legacy.forEach { it.writeText("x") }
        app.onCreate()
        // Once the main file exists, all three files are removed and a full update is flagged.
        assertTrue(fullUpdate() && legacy.none { it.exists() })
    }

    @Test
    fun queriesTheAppTabs() = db { r ->
        r.executeTransaction {
            // Apps 1 and 2 are active with history times 10 and 20, app 3 is active and codeOnly
            // with code xy99, and app 4 is inactive with history time 30.
            it.createOrUpdateAllFromJson(App::class.java, JSONArray("""[{"id":1,"active":true,"historyTime":10,"nameSearch":"lac du moulin","code":"ab12","sticky":1},
                {"id":2,"active":true,"historyTime":20,"nameSearch":"foret"},{"id":3,"active":true,"codeOnly":true,"nameSearch":"moulin","code":"xy99"},
                {"id":4,"historyTime":30,"nameSearch":"moulin"}]"""))
        }
        fun ids(q: RealmQuery<App>) = q.findAll().map { it.id }
        // 2 comes before 1, following their history times of 20 and 10, and apps 3 and 4 are left
        // out.
        assertEquals(listOf(2L, 1L), ids(AppQueries.queryTabHistory(r)))
        assertEquals(setOf(1L, 2L), ids(AppQueries.queryTabName(r)).toSet())
        assertEquals(listOf(2L, 1L), ids(AppQueries.queryTabNameBySearch(r, "O", false)))
        assertEquals(listOf(1L), ids(AppQueries.queryTabNameBySearch(r, "moulin", true)))
        // With the flag on, codes match regardless of case and codeOnly app 3 is found only by its
        // code: moulin gives just 1, while XY99 gives 3.
        assertEquals(listOf(3L, 1L), listOf("XY99", "ab12").flatMap { ids(AppQueries.queryTabNameBySearch(r, it, true)) })
        assertEquals(listOf<Long>(), ids(AppQueries.queryTabNameBySearch(r, "xy99", false)))
    }
}

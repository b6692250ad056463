/*
 * Robolectric tests of DownloadHelper against files from the local API server. They cover how
 * upsertDownload treats an existing record, where fetchDownload stores each type and which
 * requests give null, and how downloadAll reports progress and marks records. They also check that
 * a stalled response ends unfetched, and how the games progress image is saved and removed. upsert
 * and fetched change records in their own transactions, and records returns detached copies sorted
 * by type so they can be read after the Realm closes.
 */
package com.mirivia.app720

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Environment.DIRECTORY_PICTURES
import androidx.test.core.app.ApplicationProvider
import app.download.DownloadHelper
import app.download.DownloadQueries
import app.model.Download
import app.model.Download.*
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(AppTestRunner::class)
class DownloadTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val url = AppTestRunner.server.url + "/files/"
    private fun <T> db(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)
    private fun upsert(type: Int, name: String, time: Long) = db { r ->
        r.executeTransaction { DownloadHelper.upsertDownload(it, type, "s", name, url + name, false, true, time) }
    }
    private fun records() = db { r -> r.where(Download::class.java).sort("type").findAll().map { r.copyFromRealm(it) } }
    private fun fetch(type: Int, id: String = "s", name: String = "lac.png", u: String = url + name) =
        DownloadHelper.fetchDownload(app, type, id, name, u)
    /**
     * Fetches the file, then stores the returned path on the record of that type and sets
     * isDownloaded to done, standing for a finished or an unfinished download.
     */
    private fun fetched(type: Int, name: String, done: Boolean) = fetch(type, name = name)!!.also { path ->
        db { r -> r.executeTransaction { DownloadQueries.queryDownloadByType(it, type, "s").findFirst()!!.apply { this.path = path; isDownloaded = done } } }
    }

    @Test
    fun upsertKeepsOneRecordPerFile() {
        val files = mapOf(logoType() to "logo_pins.png", previewsType() to "foret.png", photosType() to "lac.png")
        files.forEach { (type, name) -> upsert(type, name, 1) }
        val paths = files.map { (type, name) -> fetched(type, name, type == previewsType()) }
        // Second upsert at time 3, where only the logo's file name changes, to logo_moulin.png.
        files.forEach { (type, name) -> upsert(type, if (type == logoType()) "logo_moulin.png" else name, 3) }
        // Only the finished previews file survives. The renamed logo and the unfinished photo lose
        // both their files and their record paths, while every record takes time 3.
        assertEquals(listOf(false, true, false), paths.map { File(it).exists() })
        assertEquals(listOf("logo_moulin.png 3 false ", "foret.png 3 true ${paths[1]}", "lac.png 3 false "),
            records().map { "${it.name} ${it.historyTime} ${it.isDownloaded} ${it.path}" })
    }

    @Test
    fun fetchesIntoTheTypesFolderOnly() {
        // Files, action-button files and gpx go under the downloads folder, and every other type
        // under pictures.
        val (p, d) = listOf(DIRECTORY_PICTURES, DIRECTORY_DOWNLOADS).map { app.getExternalFilesDir(it)!!.path }
        mapOf(previewsType() to "$p/sheets/s/previews", photosType() to "$p/sheets/s/photos", filesType() to "$d/sheets/s/files",
            gamesType() to "$p/sheets/s/games", gamesHiType() to "$p/sheets/s/games_hi", actionButtonFilesType() to "$d/sheets/s/action_button_files",
            categoryType() to "$p/app", logoType() to "$p/app/logo", messageType() to "$p/messages/s", adType() to "$p/ads/s",
            adFullscreenType() to "$p/ads/s/fullscreen", gpxType() to "$d/categories/s/gpx", imagesType() to "$p/categories/s/images"
        ).forEach { (type, dir) -> assertEquals("$dir/lac.png", fetch(type)) }
        assertArrayEquals(File("stubs/api/data/files/lac.png").readBytes(), File("$p/app/lac.png").readBytes())
        // Null is expected for the unknown type 99, a path climbing out through id or name, a file
        // the server lacks, and a port where nothing listens.
        listOf(fetch(99), fetch(previewsType(), "../../../x"), fetch(photosType(), name = "../x.png"), fetch(photosType(), name = "none.png"),
            fetch(photosType(), u = "http://127.0.0.1:1/lac.png")).forEach { assertNull(it) }
    }

    @Test
    fun downloadsAllPendingFiles() {
        upsert(photosType(), "lac.png", 1)
        upsert(filesType(), "plan_acces.txt", 1)
        upsert(messageType(), "none.png", 1)
        val progress = mutableListOf<Pair<Int, Int>>()
        for (filesOnly in listOf(true, false)) {
            // Runs a files-only pass and then a full pass, each on its own two-thread pool, and
            // progress is synchronized because callbacks may come from several threads.
            DownloadHelper.downloadAll(app, Executors.newFixedThreadPool(2), filesOnly) { c, t -> synchronized(progress) { progress += c to t } }
        }
        // Sorting by total*9+done gives (0,1)=9, (0,2)=18 and (1,2)=19, so the check does not
        // depend on thread timing.
        assertEquals(listOf(0 to 1, 0 to 2, 1 to 2), progress.sortedBy { it.second * 9 + it.first })
        val (photo, file, none) = records()
        assertEquals(listOf(true, true, false), listOf(photo, file, none).map { it.isDownloaded })
        // The sum must equal the sizes of the two stub files served, 136 and 77 bytes.
        assertEquals(File(photo.path).length() + File(file.path).length(), 136L + 77)
        assertEquals("", none.path)
    }

    @Test
    fun aServerThatStallsEndsTheDownloadsUnfetched() {
        val held = mutableListOf<Socket>()
        // The accepting thread announces 9 bytes but sends 2 and keeps the socket in held, so the
        // client waits for data that never comes.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread { held += server.accept().apply { getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nab".toByteArray()) } }
            db { r -> r.executeTransaction { DownloadHelper.upsertDownload(it, photosType(), "s", "lac.png", "http://127.0.0.1:${server.localPort}/lac.png", false, true, 1) } }
            // downloadAll runs on another thread with a 30-second limit, so a hung download fails
            // the test with a timeout instead of blocking it.
            Executors.newSingleThreadExecutor().submit { DownloadHelper.downloadAll(app, Executors.newFixedThreadPool(1), false) }.get(30, TimeUnit.SECONDS)
        }
        assertFalse(records().single().isDownloaded)
    }

    @Test
    fun savesTheGamesProgressImage() {
        val path = DownloadHelper.saveProgressImage(app, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), "s")
        assertEquals(File(app.getExternalFilesDir(DIRECTORY_PICTURES), "sheets/s/games/progress").path, path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The first three bytes are checked against a fixed image header, and the decoded bounds
        // must still be 3 by 2.
        assertEquals(listOf(-1, -40, -1, 3, 2), File(path).readBytes().take(3).map { it.toInt() } + bounds.outWidth + bounds.outHeight)
        // A null bitmap yields an empty path and removes the image saved earlier.
        assertEquals("", DownloadHelper.saveProgressImage(app, null, "s"))
        assertFalse(File(path).exists())
    }
}

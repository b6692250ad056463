/*
 * Keeps download records in Realm in step with a given list and fetches their files onto the app's
 * external storage. upsertDownload creates or refreshes a record and deletes a stale local file.
 * getDownloadDir maps each download type to a folder and refuses any folder that resolves outside
 * the external pictures or downloads folder. downloadAll runs one DownloadTask per pending record
 * on the given executor; each task calls fetchDownload, which replaces the file through
 * downloadFile.
 */
package app.download

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import app.model.Download
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import timber.log.Timber

object DownloadHelper {
    /**
     * Mutates managed Realm objects, so it has to run inside a write transaction. Category and
     * logo records are found by type and typeId alone, so a changed name or url reuses the same
     * record. A found record always gets timeStamp as its historyTime; a missing one is created.
     */
    fun upsertDownload(realm: Realm, type: Int, typeId: String, name: String, url: String, downloaded: Boolean, pending: Boolean, timeStamp: Long) {
        // Type category/logo
        var download = if (type == Download.categoryType() || type == Download.logoType()) {
            DownloadQueries.queryDownloadByType(realm, type, typeId).findFirst()
        } else {
            DownloadQueries.queryDownload(realm, type, typeId, name, url).findFirst()
        }

        if (download != null) {
            download.historyTime = timeStamp
            // A new name or url means the local file no longer matches, so it is deleted before
            // the record is updated.
            if (download.name != name || download.url != url) {
                if (download.path.isNotBlank()) {
                    val f = File(download.path)
                    if (f.exists()) {
                        f.deleteRecursively()
                    }
                }
                download.update(type, typeId, name, url, downloaded, pending)
            } else {
                // Same name and url: a path without the downloaded flag points at a leftover file,
                // which is removed; a blank path with the flag set is reset. A record with both a
                // path and the flag keeps its file untouched.
                if (download.path.isNotBlank()) {
                    if (!download.isDownloaded) {
                        val f = File(download.path)
                        if (f.exists()) {
                            f.deleteRecursively()
                        }
                        download.update(type, typeId, name, url, downloaded, pending)
                    }
                } else {
                    if (download.isDownloaded) {
                        download.update(type, typeId, name, url, downloaded, pending)
                    }
                }
            }
        } else {
            DownloadQueries.createDownload(realm, type, typeId, name, url, downloaded, pending, timeStamp)
        }
    }

    /**
     * Subfolder names under the app's external pictures and downloads folders; typeId is joined
     * beneath them by the getters below.
     */
    private const val sheetsFolder = "sheets"
    private const val categoriesFolder = "categories"
    private const val appFolder = "app"
    private const val messagesFolder = "messages"
    private const val adsFolder = "ads"


    fun getAdDir(context: Context, typeId: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$adsFolder/$typeId")
    }

    fun getAdsDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), adsFolder)
    }

    fun getAppsDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), appFolder)
    }

    fun getCategoriesDownloadsDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), categoriesFolder)
    }

    fun getCategoriesPicturesDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), categoriesFolder)
    }

    fun getCategoryDownloadDir(context: Context, typeId: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$categoriesFolder/$typeId")
    }

    fun getCategoryPicturesDir(context: Context, typeId: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$categoriesFolder/$typeId")
    }

    /**
     * Returns the folder for one download type, created if needed, or null for an unknown type, a
     * path escaping both external folders, or a folder that cannot be made. Example: previewsType
     * with typeId 42 gives pictures/sheets/42/previews.
     */
    fun getDownloadDir(context: Context, type: Int, typeId: String): File? {
        val dir = when (type) {
            Download.previewsType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$sheetsFolder/$typeId/previews")

            Download.photosType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$sheetsFolder/$typeId/photos")

            Download.filesType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$sheetsFolder/$typeId/files")

            Download.gamesType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$sheetsFolder/$typeId/games")

            Download.gamesHiType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$sheetsFolder/$typeId/games_hi")

            Download.actionButtonFilesType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$sheetsFolder/$typeId/action_button_files")

            // Category downloads share the app folder; typeId is not part of this path.
            Download.categoryType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), appFolder)

            Download.logoType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$appFolder/logo")

            Download.messageType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$messagesFolder/$typeId")
            Download.adType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$adsFolder/$typeId")
            Download.adFullscreenType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$adsFolder/$typeId/fullscreen")

            Download.gpxType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$categoriesFolder/$typeId/gpx")

            Download.imagesType() ->
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$categoriesFolder/$typeId/images")

            else -> null
        }

        // typeId goes into the path as given, so a value with .. segments could point elsewhere;
        // the folder has to sit strictly below one of the two external folders.
        if (dir != null &&
            !isInside(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), dir) &&
            !isInside(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), dir)
        ) {
            return null
        }

        // A failed mkdirs returns null rather than a directory that does not exist.
        // One that another download made meanwhile is kept.
        if (dir == null || !dir.exists()) {
            if (dir?.mkdirs() != true && dir?.exists() != true)
                return null
        }
        return dir
    }

    /**
     * True only when file lies strictly below base: canonical paths resolve .. and links, and the
     * appended separator stops a sibling such as Pictures2 from matching Pictures and keeps base
     * itself from counting. A null base falls back to an empty File, and an IOException gives
     * false.
     */
    private fun isInside(base: File?, file: File): Boolean {
        return try {
            val basePath = (base ?: File("")).canonicalPath
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    fun getMessageDir(context: Context, typeId: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$messagesFolder/$typeId")
    }

    fun getMessagesDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), messagesFolder)
    }

    fun getSheetDownloadDir(context: Context, typeId: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$sheetsFolder/$typeId")
    }

    fun getSheetPicturesDir(context: Context, typeId: String): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$sheetsFolder/$typeId")
    }

    fun getSheetsDownloadsDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), sheetsFolder)
    }

    fun getSheetsDir(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), sheetsFolder)
    }

    /**
     * Returns the absolute path of the freshly downloaded file, or null when the folder is
     * unavailable, the name escapes it, an old copy cannot be deleted or the transfer fails.
     */
    fun fetchDownload(context: Context, type: Int, typeId: String, name: String, url: String): String? {
        val dir = getDownloadDir(context, type, typeId)
        if (dir != null) {
            val downloadedFile = File(dir, name)
            // A name such as ../x, or an empty name that resolves to dir itself, is refused here.
            if (!isInside(dir, downloadedFile)) {
                return null
            }
            // An existing copy is deleted first so the stream writes a fresh file; if deletion
            // fails nothing is fetched.
            val deleted = if (downloadedFile.exists()) {
                downloadedFile.delete()
            } else {
                true
            }
            if (deleted) {
                return downloadFile(downloadedFile, url)
            }
        }
        return null
    }

    /**
     * Runs every pending record, or only pending file records when downloadFilesOnly is set, as a
     * DownloadTask on threadExecutor, then shuts the executor down and blocks until all tasks end,
     * so the executor cannot take tasks afterwards. Errors are printed, not thrown, and the Realm
     * opened here is closed in the finally block.
     */
    fun downloadAll(
        context: Context,
        threadExecutor: ExecutorService,
        downloadFilesOnly: Boolean,
        onProgress: ((Int, Int) -> Unit)? = null,
    ) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            val downloads = if (downloadFilesOnly)
                DownloadQueries.queryPendingFileDownloads(realm).findAll()
            else
                DownloadQueries.queryPendingDownloads(realm).findAll()
            val downloadSize = downloads.size
            Timber.tag("DownloadHelper").d("Nombre de download à download: $downloadSize")
            // One counter is shared by all tasks, which pass it with the total to onProgress.
            val counter = Ref.IntRef()
            counter.element = 0
            if (downloadSize > 0) {
                for (download in downloads) {
                    // Leaves the loop at the first record that is no longer pending.
                    if (!download.isPending) break

                    // Values are copied out of the managed record because Realm objects cannot be
                    // read on the executor's threads.
                    val type = download.type
                    val itemId = download.typeId
                    val itemName = download.name
                    val url = download.url

                    threadExecutor.execute(
                        DownloadTask(context, type, itemId, itemName, url, onProgress, counter, downloadSize)
                    )
                }

                threadExecutor.shutdown()

                try {
                    // Waits with no practical limit; an interruption is printed and the method
                    // goes on to close Realm.
                    threadExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm?.close()
        }
    }

    /**
     * Streams url into file in 4 KB blocks and returns its absolute path, or null when the
     * response is not 200, the body is null or an IOException occurs; the connection is
     * disconnected in every case.
     */
    private fun downloadFile(file: File, url: String): String? {
        var conn: HttpURLConnection? = null
        var path: String? = null
        try {
            val u = URL(url)
            conn = u.openConnection() as HttpURLConnection
            // Connecting and each read wait 5 s at most, so a stalled server ends the download.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.connect()
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // download the file
                val input = conn.inputStream
                if (input != null) {
                    val output = file.outputStream()
                    try {
                        val buffer = ByteArray(4096)
                        var bytesRead = input.read(buffer)
                        while (bytesRead != -1) {
                            output.write(buffer, 0, bytesRead)
                            bytesRead = input.read(buffer)
                        }
                        output.flush()
                        // The path is set only after the whole body has been copied, so a broken
                        // transfer returns null.
                        path = file.absolutePath
                    } finally {
                        output.close()
                    }
                }
            }
        } catch (e: IOException) {
        } finally {
            conn?.disconnect()
        }
        return path
    }

    /**
     * Writes bitmap as a JPEG at quality 100 to a file named progress in the sheet's games folder,
     * replacing any old one, and returns its absolute path. A null bitmap still removes the old
     * file; any failure returns an empty string.
     */
    fun saveProgressImage(context: Context, bitmap: Bitmap?, typeId: String): String {
        var success = false
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$sheetsFolder/$typeId/games")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        if (dir.exists()) {
            val outputFile = File(dir, "progress")
            try {
                if (outputFile.exists()) {
                    outputFile.delete()
                }
            } catch (e: Exception) {

            }

            if (bitmap != null) {
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(outputFile)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                    success = true
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    out?.close()
                }
            }

            if (success) {
                return outputFile.absolutePath
            }
        }
        return ""
    }
}

/*
 * Downloads one file on an executor thread and, on success, marks its Realm record as downloaded
 * with its path; each run then reports progress through the shared counter.
 */
package app.download

import android.content.Context
import io.realm.Realm
import java.io.File
import kotlin.jvm.internal.Ref

internal class DownloadTask(
    private val context: Context,
    private val type: Int,
    private val typeId: String,
    private val name: String,
    private val url: String,
    private val onProgress: ((Int, Int) -> Unit)?,
    private val counter: Ref.IntRef,
    private val size: Int
) : Runnable {
    override fun run() {
        // Télécharge le fichier
        val path = DownloadHelper.fetchDownload(context, type, typeId, name, url)
        // Met à jour le téléchargement
        if (!path.isNullOrBlank()) {
            var realm: Realm? = null
            try {
                // A fresh Realm instance is opened on this thread, since instances cannot cross
                // threads; the record is looked up again by its four values.
                realm = Realm.getDefaultInstance()
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        val download = DownloadQueries.queryDownload(realm, type, typeId, name, url).findFirst()
                        if (download != null) {
                            // The record changes only if the file is actually on disk; errors in
                            // the transaction are ignored.
                            val downloaded = File(path).exists()
                            if (downloaded) {
                                download.path = path
                                download.isDownloaded = true
                            }
                        }
                    }
                })
            } catch (e: Exception) {

            } finally {
                realm?.close()
            }
        }
        // Progress is reported even after a failed download; the post-increment passes the count
        // from before this task, so the first task to finish reports 0.
        onProgress?.let {
            it(counter.element++, size)
        }
    }
}

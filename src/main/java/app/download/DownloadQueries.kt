package app.download

import app.model.Download
import io.realm.Realm
import io.realm.RealmQuery

/**
 * The queries on Download records. A record belongs to an owner (type and typeId) and names one
 * file (name and url).
 */
object DownloadQueries {
    private fun all(realm: Realm): RealmQuery<Download> = realm.where(Download::class.java)

    fun queryDownloadByType(realm: Realm, type: Int, typeId: String): RealmQuery<Download> =
        all(realm).equalTo("type", type).equalTo("typeId", typeId)

    fun queryDownload(
        realm: Realm, type: Int, typeId: String, name: String, url: String
    ): RealmQuery<Download> =
        queryDownloadByType(realm, type, typeId).equalTo("name", name).equalTo("url", url)

    /**
     * The memory game's form: the downloaded file of an owner by its name (a game element's image
     * is saved under the element's id).
     */
    fun findDownload(realm: Realm, type: Int, typeId: String, name: String): RealmQuery<Download> =
        queryDownloadByType(realm, type, typeId).equalTo("name", name).equalTo("downloaded", true)

    /** A new pending or downloaded record, with no path yet. Must run in a write transaction. */
    fun createDownload(
        realm: Realm, type: Int, typeId: String, name: String, url: String,
        downloaded: Boolean, pending: Boolean, timeStamp: Long
    ): Download = realm.createObject(Download::class.java).apply {
        update(type, typeId, name, url, downloaded, pending)
        historyTime = timeStamp
    }

    /** The records still to fetch. */
    fun queryPendingDownloads(realm: Realm): RealmQuery<Download> =
        all(realm).equalTo("pending", true).equalTo("downloaded", false)

    /** The records still to fetch that go to the downloads folder: files, action button files and gpx. */
    fun queryPendingFileDownloads(realm: Realm): RealmQuery<Download> =
        queryPendingDownloads(realm).beginGroup()
            .equalTo("type", Download.filesType()).or()
            .equalTo("type", Download.actionButtonFilesType()).or()
            .equalTo("type", Download.gpxType())
            .endGroup()
}

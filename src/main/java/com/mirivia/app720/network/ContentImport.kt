package com.mirivia.app720.network

import app.download.AppPreferenceQueries
import app.download.CategoryFilter
import app.download.DownloadHelper
import app.model.Download
import com.mirivia.app720.AppState
import com.mirivia.db.entities.Sheet
import data.realm.core.model.AppPreferences
import data.realm.core.model.Event
import data.realm.core.model.SurveyQuestion
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import lib.core.base.data.dao.AppDao
import org.json.JSONArray
import org.json.JSONObject
import shared.data.core.model.Category
import shared.data.core.model.Message
import shared.data.core.model.WallConfig

/**
 * Writes an app's content, as the platform API gives it, into Realm in one transaction:
 * {"time": content time in seconds,
 *  "preferences": {AppPreferences fields},
 *  "categories" / "sheets" / "messages" / "wallConfigs" / "events" / "surveyQuestions": [items,
 *   in their model class's field names, each with its "id"],
 *  "files": [{"type": "previews", "typeId": .., "name": .., "url": ..}]}.
 * Lists and preferences that did not change are left out of the answer.
 */
object ContentImport {
    private val kinds: Map<String, Class<out RealmModel>> = mapOf(
        "categories" to Category::class.java,
        "sheets" to Sheet::class.java,
        "messages" to Message::class.java,
        "wallConfigs" to WallConfig::class.java,
        "events" to Event::class.java,
        "surveyQuestions" to SurveyQuestion::class.java
    )

    private val downloadTypes = mapOf(
        "previews" to Download.previewsType(),
        "photos" to Download.photosType(),
        "files" to Download.filesType(),
        "games" to Download.gamesType(),
        "gamesHi" to Download.gamesHiType(),
        "actionButtonFiles" to Download.actionButtonFilesType(),
        "category" to Download.categoryType(),
        "logo" to Download.logoType(),
        "message" to Download.messageType(),
        "ad" to Download.adType(),
        "adFullscreen" to Download.adFullscreenType(),
        "gpx" to Download.gpxType(),
        "images" to Download.imagesType()
    )

    /**
     * With full, the content is the app's whole content: stored items it does not name are
     * deleted, as are the preferences of any other app.
     */
    fun importContent(realm: Realm, appId: Long, content: JSONObject, full: Boolean) {
        val now = System.currentTimeMillis()
        realm.executeTransaction {
            if (full) {
                // Sheets and categories are deleted with what depends on them, as at start-up.
                AppState.attachDao(AppDao(realm))
                AppPreferenceQueries.queryNotAppPreferenceByAppId(realm, appId).findAll().deleteAllFromRealm()
            }
            for ((key, kind) in kinds) {
                val items = content.optJSONArray(key) ?: if (full) JSONArray() else continue
                if (full) {
                    val ids = Array(items.length()) { items.getJSONObject(it).getString("id") }
                    val query = realm.where(kind)
                    if (ids.isNotEmpty()) query.not().`in`("id", ids)
                    for (stale in query.findAll().toList()) {
                        if (stale is Sheet) CategoryFilter.cleanUp(stale)
                        if (stale is Category) CategoryFilter.cleanUp(stale)
                        (stale as RealmObject).deleteFromRealm()
                    }
                }
                realm.createOrUpdateAllFromJson(kind, items)
            }
            val preferences = content.optJSONObject("preferences") ?: JSONObject()
            preferences.put("appId", appId).put("position", 1).put("lastUpdateTimeInSeconds", content.getLong("time"))
            realm.createOrUpdateObjectFromJson(AppPreferences::class.java, preferences)

            val files = content.optJSONArray("files") ?: JSONArray()
            for (i in 0 until files.length()) {
                val file = files.getJSONObject(i)
                val type = downloadTypes[file.getString("type")] ?: continue
                DownloadHelper.upsertDownload(realm, type, file.getString("typeId"), file.getString("name"), file.getString("url"), false, true, now)
            }
        }
    }
}

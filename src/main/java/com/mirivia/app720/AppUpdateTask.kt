package com.mirivia.app720

import android.os.AsyncTask
import app.model.App
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.apps.AppUpdateListener
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.base.UpdateStore
import io.realm.Realm
import lib.core.text.TextNormalizer
import org.json.JSONObject
import timber.log.Timber

/**
 * Writes the catalogue's apps from the platform API's answer ({"apps": [..]}) into Realm on a
 * background thread; when the time is 0 the answer is the whole catalogue and the apps it does
 * not name are deleted. The apps' history is kept. On success the catalogue's time becomes
 * updateTime. The dialog shows the progress when showDialog.
 */
class AppUpdateTask(
    private val activity: BaseActivity,
    private val listener: AppUpdateListener,
    private val updateStore: UpdateStore,
    private val dialog: MaterialDialog,
    private val data: String,
    private val updateTimeInSeconds: Long,
    private val updateTime: Long,
    private val showDialog: Boolean
) : AsyncTask<Void, Int, Boolean>() {

    override fun onPreExecute() {
        if (showDialog) dialog.show()
    }

    override fun doInBackground(vararg params: Void?): Boolean = try {
        val apps = JSONObject(data).getJSONArray("apps")
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                if (updateTimeInSeconds == 0L) {
                    val ids = Array(apps.length()) { apps.getJSONObject(it).getLong("id") }
                    if (ids.isEmpty()) realm.delete(App::class.java) else realm.where(App::class.java).not().`in`("id", ids).findAll().deleteAllFromRealm()
                }
                for (i in 0 until apps.length()) {
                    val app = apps.getJSONObject(i)
                    app.put("nameSearch", searchText(app.optString("name")))
                        .put("citySearch", searchText(app.optString("city")))
                        .put("keywordsSearch", searchText(app.optString("keywords")))
                    realm.createOrUpdateObjectFromJson(App::class.java, app)
                    publishProgress((i + 1) * 100 / apps.length())
                }
            }
        }
        true
    } catch (e: Exception) {
        Timber.tag("Apps").e(e)
        false
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (showDialog) dialog.setProgress(values[0] ?: 0)
    }

    override fun onPostExecute(result: Boolean) {
        if (dialog.isShowing) dialog.dismiss()
        if (result) updateStore.lastUpdateTime = updateTime
        // The screen's Realm sees the new apps at once.
        if (!activity.realmManager.realm.isClosed) activity.realmManager.realm.refresh()
        listener.onAppUpdateStateChanged(
            if (!result) AppUpdateState.ERROR
            else if (updateTimeInSeconds == 0L) AppUpdateState.SUCCESS_DOWNLOAD else AppUpdateState.SUCCESS_UPDATE
        )
    }

    /**
     * The text as written and without accents, in lower case, so that a search finds it either way.
     */
    private fun searchText(text: String) =
        listOf(text.lowercase(), TextNormalizer.normalize(text)).distinct().joinToString(" ")
}

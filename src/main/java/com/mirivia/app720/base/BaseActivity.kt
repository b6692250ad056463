package com.mirivia.app720.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Request
import com.mirivia.app720.AppPreferenceManager
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.network.ContentImport
import com.mirivia.tribe_bnb.R
import com.afollestad.materialdialogs.MaterialDialog
import data.realm.core.model.User
import io.realm.Realm
import lib.core.base.data.dao.AppDao
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {
    /**
     * The data root over the UI thread's default Realm, opened in onCreate and closed in onDestroy.
     */
    lateinit var database: AppDao
        private set

    val realmManager: AppDao
        get() = database

    fun dataManager() = database

    fun getRepositories() = database

    fun getRealmInstance() = database

    val app = AppServices()

    val settings by lazy { Settings(this) }

    val updateStore by lazy { UpdateStore(this) }

    val appManager = AppManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opened before super.onCreate, which may already recreate fragments that read it.
        database = AppDao(Realm.getDefaultInstance())
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        database.realm.close()
    }

    /**
     * Relaunches this screen from scratch, after the caller has finished it.
     */
    fun restartApp() {
        startActivity(Intent(this, javaClass))
    }

    open fun onAppUpdateStateChanged(appUpdateState: AppUpdateState, bytesDownloaded: Long) {}

    open fun onAppUpdateProgress(current: Long, total: Long) {}

    /**
     * Fetches the app's content from the platform API (all of it when forced, else what changed
     * since the time) and writes it into Realm, recording the files to download. Reports
     * SUCCESS_DOWNLOAD when the app had no content time yet (the screen restarts), else
     * SUCCESS_UPDATE. The request is returned so that it can be cancelled.
     */
    fun updateApp(
        licenseId: Long,
        updateTimeInSeconds: Long,
        lang: String,
        isForced: Boolean,
        title: String?,
        callback: () -> Unit
    ): Request? {
        val preferenceManager = AppPreferenceManager(this).apply { initialize() }
        val since = if (isForced || preferenceManager.needsFullUpdate) 0L else updateTimeInSeconds
        val dialog = if (isForced) {
            MaterialDialog.Builder(this)
                .title(title ?: getString(R.string.app_update_title))
                .content(getString(R.string.please_wait))
                .progress(true, 0)
                .cancelable(false)
                .show()
        } else null
        // A cancelled request calls no handler: the interrupt callback closes the dialog then.
        return App360Api.getContent(licenseId.toString(), since.toString(), lang).interrupt { dialog?.dismiss() }.responseString { _, _, result ->
            dialog?.dismiss()
            if (database.realm.isClosed) return@responseString
            val (data, error) = result
            if (data == null) {
                Timber.tag("App360").e(error?.message ?: "updateApp - request failed")
                onAppUpdateStateChanged(AppUpdateState.ERROR, 0L)
                return@responseString
            }
            ContentImport.importContent(database.realm, licenseId, JSONObject(data), since == 0L)
            preferenceManager.setNeedsFullUpdate(false)
            onAppUpdateProgress(data.length.toLong(), data.length.toLong())
            onAppUpdateStateChanged(
                if (updateTimeInSeconds == 0L) AppUpdateState.SUCCESS_DOWNLOAD else AppUpdateState.SUCCESS_UPDATE,
                data.length.toLong()
            )
            callback()
        }
    }

    /**
     * The open Realm and the account service.
     */
    inner class AppServices {
        val realm: Realm
            get() = database.realm

        val userRepository = UserRepository
    }

    /**
     * Started when the app screen opens. The screen's own lifecycles start the update check, the
     * downloads and the account, so nothing more is started here.
     */
    class AppManager {
        fun start() {}
    }
}

/**
 * Stand-in for the platform's sign-in service: a session with no user until one signs in.
 */
object UserRepository {
    val session = Session()

    class Session {
        var user: User? = null
    }
}

/**
 * Settings kept on the device.
 */
class Settings(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * When the store dialog was last shown, in milliseconds.
     */
    val playStoreDialogDate: Long
        get() = preferences.getLong("playStoreDialogDate", 0L)

    fun savePlayStoreDialogDate() {
        preferences.edit().putLong("playStoreDialogDate", System.currentTimeMillis()).apply()
    }

    /**
     * The language chosen for a licence, else the device's.
     */
    fun getLanguage(licenseId: Long): String =
        preferences.getString("lang_$licenseId", null) ?: Locale.getDefault().language

    fun setLanguage(licenseId: Long, lang: String) {
        preferences.edit().putString("lang_$licenseId", lang).apply()
    }
}

/**
 * The time of the catalogue's last update, in seconds, kept on the device.
 */
class UpdateStore(context: Context) {
    private val preferences = context.getSharedPreferences("update_store", Context.MODE_PRIVATE)

    var lastUpdateTime: Long
        get() = preferences.getLong("lastUpdateTime", 0L)
        set(value) = preferences.edit().putLong("lastUpdateTime", value).apply()
}

package com.mirivia.app720.base

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.Fuel
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.network.ContentImport
import com.mirivia.tribe_bnb.R
import app.download.AppPreferenceQueries
import app.download.AppQueries
import io.realm.Realm
import org.json.JSONObject
import timber.log.Timber

/**
 * The apps screen's base: installs an establishment's app and opens it.
 */
abstract class BaseActivity2 : BaseActivity() {

    /**
     * Downloads the app's whole content from its first URL, writes it into Realm with its
     * preferences record, then reports SUCCESS_DOWNLOAD. Without a network the no-network dialog
     * shows instead.
     */
    fun installApp(urls: List<String>, appId: Long, showDialog: Boolean, appName: String) {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (urls.isEmpty()) return
        if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            showNoNetworkDialog(appId, 0L)
            return
        }
        val dialog = if (showDialog) {
            MaterialDialog.Builder(this)
                .title(appName)
                .content(getString(R.string.app_download_content))
                .progress(true, 0)
                .cancelable(false)
                .show()
        } else null
        Fuel.get(urls.first(), listOf("updateTime" to "0")).responseString { _, _, result ->
            dialog?.dismiss()
            if (database.realm.isClosed) return@responseString
            val (data, error) = result
            if (data == null) {
                Timber.tag("Apps").e(error?.message ?: "installApp - request failed")
                showNoNetworkDialog(appId, 0L)
                return@responseString
            }
            ContentImport.importContent(database.realm, appId, JSONObject(data), true)
            onAppUpdateState(AppUpdateState.SUCCESS_DOWNLOAD, appId)
        }
    }

    /**
     * Opens the installed app after its download.
     */
    fun reloadContent() {
        showAppPreferences()
    }

    /**
     * Opens the installed app (the one preferences record) in AppActivity, counting the opening
     * and putting the app first in the history.
     */
    fun showAppPreferences() {
        val realm = database.realm
        val preference = AppPreferenceQueries.queryAppPreferences(realm).findFirst() ?: return
        realm.executeTransaction(Realm.Transaction {
            preference.openedCount = preference.openedCount + 1
            AppQueries.queryAppById(it, preference.appId).findFirst()?.historyTime = System.currentTimeMillis()
        })
        startActivity(Intent(this, AppActivity::class.java))
        finish()
    }

    open fun onAppUpdateState(appUpdateState: AppUpdateState, appId: Long) {}

    open fun showNoNetworkDialog(id1: Long, id2: Long) {}
}

/*
 * Hosts the apps listing screen and its dialogs. On creation it attaches Apps360UpdateLifecycle to
 * its own lifecycle, so catalogue updates run while the activity is started. It also puts the
 * listing fragment into the container unless one is already there. When a download reports
 * success, it re-reads Realm, checks that the app now has a positioned preference and reloads the
 * content. showAppDialog either explains a placeholder app or asks for confirmation before
 * installing, and pressing back asks before quitting.
 */
package com.mirivia.app720.apps

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.base.BaseActivity2
import com.mirivia.tribe_bnb.R
import com.afollestad.materialdialogs.MaterialDialog
import app.model.App
import app.download.AppPreferenceQueries

class AppsActivity : BaseActivity2() {
    /**
     * Only SUCCESS_DOWNLOAD is handled; every other state is ignored here.
     */
    override fun onAppUpdateState(appUpdateState: AppUpdateState, appId: Long) {
        when (appUpdateState) {
            AppUpdateState.SUCCESS_DOWNLOAD -> {
                // The Realm instance is refreshed first, so it sees data written by the download
                // before the preference is queried.
                realmManager.realm.refresh()
                val appPreference =
                    AppPreferenceQueries.queryAppPreferenceByAppId(realmManager.realm, appId).findFirst()
                // A missing preference, or a position of 0 or below, means the returned appId does
                // not match a placed app, so an exception is thrown instead of reloading.
                if (appPreference == null || appPreference.position <= 0L) {
                    throw IllegalStateException("l'app téléchargé ne correspond pas à l'appId retourné");
                }

                reloadContent()
            }
            else -> {
            }
        }

    }

    fun showAppDialog(app: App) {
        val appId = app.id
        if (app.isPlaceholder) {
            MaterialDialog.Builder(this)
                .title(app.name)
                .content(resources.getString(R.string.flavor_platform_placeholder))
                .positiveText(resources.getString(android.R.string.ok))
                .cancelable(true)
                .show()

        } else {
            // The urls and appId are read when the dialog is built, so the confirm click installs
            // with those values rather than reading the app again.
            val urls = app.urls.toList()
            MaterialDialog.Builder(this)
                .title(app.name)
                .content(resources.getString(R.string.flavor_platform_message_installation_app, app.name))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive { _, _ ->
                    installApp(
                        urls,
                        appId,
                        true,
                        appName = app.name
                    )
                }
                .cancelable(true)
                .show()
        }
    }

    /**
     * Both ids are ignored; the dialog only informs the user and can be closed only with OK.
     */
    override fun showNoNetworkDialog(id1: Long, id2: Long) {
        MaterialDialog.Builder(this)
            .title(getString(R.string.no_wifi_no_mobile_title))
            .content(getString(R.string.no_wifi_no_mobile_content))
            .positiveText(android.R.string.ok)
            .cancelable(false)
            .show()
    }

    /**
     * Back takes effect only once the user confirms; cancelling or tapping outside the dialog
     * keeps the activity open.
     */
    override fun onBackPressed() {
        MaterialDialog.Builder(this)
            .title(resources.getString(R.string.dialog_quit_app_title))
            .content(resources.getString(R.string.dialog_quit_app_content))
            .positiveText(resources.getString(android.R.string.yes))
            .onPositive { _, _ -> super.onBackPressed() }
            .negativeText(android.R.string.cancel)
            .cancelable(true)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apps)
        // The observer's start and stop follow this activity's ON_START and ON_STOP, so update
        // polling ends whenever the activity stops.
        lifecycle.addObserver(Apps360UpdateLifecycle(this))
        // statusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor =
                ContextCompat.getColor(this, R.color.flavor_main_color)
        }
        // The fragment is added only when the container is empty, so after a recreation the
        // restored fragment is kept instead of a duplicate being added.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // build flavor compared with the papyrus flavor
            if ("tribebnb" == "papyrus") {
                // load another listing layout for papyrus

                supportFragmentManager.beginTransaction().replace(R.id.fragment_container,
                    Class.forName("com.mirivia.app720.apps.PapyrusListingFragment").newInstance() as Fragment,
                    "PapyrusListing").commit()
            } else {
                // The listing fragment is tagged with its LOG_TAG, so it can later be found by
                // that tag.
                supportFragmentManager.beginTransaction().replace(
                    R.id.fragment_container,
                    AppsListingFragment(),
                    AppsListingFragment.LOG_TAG
                ).commit()
            }
        }
    }
}

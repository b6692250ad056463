package com.mirivia.app720.apps

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.base.BaseActivity2
import com.mirivia.tribe_bnb.R
import d.a.a.f_2
import data.apps.local.model.App
import app.download.AppPreferenceQueries
import kotlin.r.l_2

class AppsActivity : BaseActivity2() {
    /**
     * A successful download must leave a preference for that app with a position above zero.
     * Otherwise this throws.
     */
    override fun onAppUpdateState(appUpdateState: AppUpdateState, appId: Long) {
        when (appUpdateState) {
            AppUpdateState.SUCCESS_DOWNLOAD -> {
                realmManager.realm.k0()
                val appPreference =
                    AppPreferenceQueries.queryAppPreferenceByAppId(realmManager.realm, appId).x()
                if (appPreference == null || appPreference.position <= 0L) {
                    throw IllegalStateException("l'app téléchargé ne correspond pas à l'appId retourné");
                }

                reloadContent()
            }
            else -> {
            }
        }

    }

    /**
     * Placeholder apps get an information dialog only. installApp is reached only from the
     * confirmation of the other dialog.
     */
    fun showAppDialog(app: App) {
        val appId = app.id
        if (app.isPlaceholder) {
            f_2.e_2(this)
                .D(app.name)
                .f(resources.getString(R.string.flavor_platform_placeholder))
                .y(resources.getString(android.R.string.ok))
                .b(true)
                .B()

        } else {
            // urls and appId are captured now and used only when the user confirms.
            val urls = l_2.R(app.urls)
            f_2.e_2(this)
                .D(app.name)
                .f(resources.getString(R.string.flavor_platform_message_installation_app, app.name))
                .x(android.R.string.ok)
                .q(android.R.string.cancel)
                .w { _, _ ->
                    installApp(
                        urls,
                        appId,
                        true,
                        appName = app.name
                    )
                }
                .b(true)
                .B()
        }
    }

    override fun showNoNetworkDialog(id1: Long, id2: Long) {
        f_2.e_2(this)
            .D(getString(R.string.no_wifi_no_mobile_title))
            .f(getString(R.string.no_wifi_no_mobile_content))
            .x(android.R.string.ok)
            .b(false)
            .B()
    }

    /**
     * super.onBackPressed is called only from the lambda given to the dialog, so leaving needs a
     * confirmation.
     */
    override fun onBackPressed() {
        f_2.e_2(this)
            .D(resources.getString(R.string.dialog_quit_app_content))
            .f(resources.getString(R.string.dialog_quit_app_title))
            .y(resources.getString(android.R.string.yes))
            .w { _, _ -> super.onBackPressed() }
            .q(android.R.string.cancel)
            .b(true)
            .B()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apps)
        b().a(Apps360UpdateLifecycle(this))
        // Window.statusBarColor is available only from API 21 (Lollipop), so older versions keep
        // their default colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor =
                ContextCompat.getColor(this, R.color.flavor_main_color)
        }
        if (w().X(R.id.fragment_container) == null) {
            // build flavor compared with the papyrus flavor
            if ("tribebnb" == "papyrus") {
                // load another listing layout for papyrus

                w().j().q(R.id.fragment_container,
                    Class.forName("com.mirivia.app720.apps.PapyrusListingFragment").newInstance() as Fragment,
                    "PapyrusListing").j()
            } else {
                w().j().q(
                    R.id.fragment_container,
                    AppsListingFragment(),
                    AppsListingFragment.tag()
                ).j()
            }
        }
    }
}

/*
 * Turns menu choices and links into screens or outside actions. Screens are built as fragments and
 * passed to show. Targets that need a record look it up in the activity's database first and
 * return when it is absent. Actions meant for other apps (map, file, share) go through start. A
 * device with no app for the intent then does nothing instead of crashing.
 */
package com.mirivia.app720.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import app.download.DownloadQueries
import app.model.Download
import com.google.android.gms.maps.model.LatLng
import com.mirivia.app720.app.features.login.LoginFragment
import com.mirivia.app720.app.features.memory.MemoryFragment
import com.mirivia.app720.app.features.qrcode.QRCodeReaderFragment
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.ItemFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.web.WebFragment
import com.mirivia.app720.app.screen.ItemsFragment
import com.mirivia.app720.base.AppConstants
import com.mirivia.app720.helper.AppInfoHelper
import com.mirivia.app720.utils.MailUtils
import com.mirivia.db.entities.Sheet
import com.mirivia.db.entities.SheetFile
import com.mirivia.db.entities.SheetKind
import com.mirivia.tribe_bnb.R
import java.io.File
import java.net.URLConnection
import java.util.Locale

/**
 * Opens the app's screens in fragment_container, on the back stack, or hands the platform an
 * intent. A target whose record is missing opens nothing.
 */
object AppNavigator {
    private const val SHARE_URL = "http://share.example/app"
    private const val BUG_REPORT_ADDRESS = "support@share.example"

    /**
     * Closing the drawer first keeps it from covering the new screen. With addToBackStack, Back
     * undoes the replacement. The commit is asynchronous, so the fragment is not in the container
     * yet when show returns.
     */
    fun show(activity: AppActivity, fragment: Fragment) {
        activity.closeDrawer()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** A memory game sheet opens the game, any other sheet its content. */
    fun openSheet(activity: AppActivity, sheetId: String, categoryId: String?) {
        val sheet = activity.database.sheetDao.findById(sheetId) ?: return
        // The sheet's type is compared with SheetKind.GAME's value. The memory game also gets the
        // category id, while SheetFragment gets only the sheet id.
        show(activity, if (sheet.type == SheetKind.GAME.value) MemoryFragment.newInstance(sheetId, categoryId) else SheetFragment.newInstance(sheetId))
    }

    /** The tech sheet's section is a sheet of its own. */
    fun openSection(activity: AppActivity, sheetId: String, clientData: String?, sectionId: String?) {
        // Only sectionId is used. A null section returns before anything opens.
        openSheet(activity, sectionId ?: return, null)
    }

    fun openCategory(activity: AppActivity, categoryId: String) {
        val category = activity.database.categoryDao.findById(categoryId) ?: return
        show(activity, ItemsFragment.newInstance(ItemsFragment.CATEGORY, category.name, categoryId))
    }

    fun openEvent(activity: AppActivity, eventId: String) {
        val event = activity.database.eventDao.queryById(eventId).findFirst() ?: return
        show(activity, ItemsFragment.newInstance(ItemsFragment.EVENT, event.title, eventId))
    }

    fun openSurvey(activity: AppActivity) {
        // A survey with no questions opens nothing, the same as a missing record.
        if (activity.database.surveyDao.questions().count() == 0L) return
        show(activity, ItemsFragment.newInstance(ItemsFragment.SURVEY, activity.getString(R.string.menu_survey)))
    }

    fun openGameResults(activity: AppActivity) =
        show(activity, ItemsFragment.newInstance(ItemsFragment.GAMES, activity.getString(R.string.menu_game_results)))

    fun openCart(activity: AppActivity) =
        show(activity, ItemsFragment.newInstance(ItemsFragment.CART, activity.getString(R.string.action_cart)))

    fun openAppInfo(activity: AppActivity) =
        show(activity, ItemsFragment.newInstance(ItemsFragment.ABOUT, activity.getString(R.string.menu_info_app)))

    fun openSearch(activity: AppActivity, fromShop: Boolean) = show(activity, SearchFragment())

    /** The scanner needs the camera: without the permission it is asked for first (the activity reopens the scanner once granted). */
    fun openQrCodeScanner(activity: AppActivity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            show(activity, QRCodeReaderFragment())
        } else {
            // The request code lets the activity's permission callback recognise this answer.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), AppConstants.REQUEST_CODE_CAMERA)
        }
    }

    fun openConnection(activity: AppActivity) {
        // Only the fragment now in the container is checked. This keeps a second login screen from
        // being stacked on a shown one.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is LoginFragment) show(activity, LoginFragment())
    }

    fun openAudio(activity: AppActivity, itemId: String, artist: String?) {
        // The lookup only checks that the sheet exists. ItemFragment receives the id, not the
        // record.
        activity.database.sheetDao.findById(itemId) ?: return
        show(activity, ItemFragment.newInstance(itemId, artist))
    }

    fun openWebPage(activity: AppActivity, url: String, title: String?, isEditable: Boolean, isRotatable: Boolean) {
        if (url.isBlank()) return
        // The fragment's third argument is the negation of isRotatable. openLink passes false, so
        // links get true.
        show(activity, WebFragment.newInstance(url, title, !isRotatable))
    }

    /**
     * A link without a title shows its value as the title.
     */
    fun openLink(activity: AppActivity, url: String, value: String?, title: String?, isEditable: Boolean) =
        openWebPage(activity, url, title ?: value, isEditable, false)

    /** The app's languages; the one chosen is kept for the app and its content fetched again in it. */
    fun openLanguages(activity: AppActivity) {
        val preferences = activity.getPreferences()
        val languages = preferences.languages.toList()
        // Each code is named in French with a capital first letter. For example, "en" gives
        // "anglais", which becomes "Anglais". The list keeps the codes' order, so which indexes
        // languages directly.
        val names = languages.map { code -> Locale(code).getDisplayLanguage(Locale.FRENCH).replaceFirstChar { it.uppercase() } }
        AlertDialog.Builder(activity)
            .setTitle(R.string.choose_language)
            .setItems(names.toTypedArray()) { _, which ->
                activity.settings.setLanguage(preferences.licenseId, languages[which])
                // The language is stored before the content is fetched again in it, from the
                // stored update time. The trailing block does nothing.
                activity.updateApp(preferences.licenseId, preferences.updateTimeInSeconds, languages[which], true, preferences.establishmentName) {}
            }
            .show()
    }

    fun openMap(activity: AppActivity, sheetId: String, sourceTag: String?, coordinates: LatLng) {
        val position = "${coordinates.latitude},${coordinates.longitude}"
        // The sheet's title becomes a parenthesised, encoded label. A missing sheet or title gives
        // an empty label.
        val label = activity.database.sheetDao.findById(sheetId)?.title?.let { "(${Uri.encode(it)})" } ?: ""
        // For example, coordinates 48.1, 2.3 with title Town hall give
        // geo:48.1,2.3?q=48.1,2.3(Town%20hall).
        start(activity, Intent(Intent.ACTION_VIEW, Uri.parse("geo:$position?q=$position$label")))
    }

    /**
     * An audio file plays on the app's own item screen; any other file goes to another app: its
     * downloaded copy when there is one, else the file online.
     */
    fun openFile(activity: AppActivity, sheet: Sheet, file: SheetFile) {
        // The type is guessed from the url's file name. A null or unknown guess falls through to
        // the other-app path.
        if (URLConnection.guessContentTypeFromName(file.url.orEmpty())?.startsWith("audio/") == true) return openAudio(activity, sheet.id, null)
        // The downloaded copy is matched by owner sheet, files type and url, not by file name.
        val download = DownloadQueries.queryDownloadByType(activity.database.realm, Download.filesType(), sheet.id)
            .equalTo("url", file.url).equalTo("downloaded", true).findFirst()
        // A record whose file is no longer on disk counts as absent, so the url is used instead.
        val local = download?.path?.let { File(it) }?.takeIf { it.isFile }
        // A local file is shared through the FileProvider whose authority is the package name plus
        // .fileprovider. Another app can read that content uri, where a file path would not work.
        // A null url with no local copy opens nothing.
        val uri = if (local != null) FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", local) else Uri.parse(file.url ?: return)
        // The read grant lets the receiving app open the content uri.
        start(activity, Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    fun shareApp(activity: AppActivity) {
        val text = activity.getString(R.string.share_app_text, activity.getPreferences().appName, SHARE_URL)
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser asks the user which app sends the text each time.
        start(activity, Intent.createChooser(intent, activity.getString(R.string.menu_share_app)))
    }

    fun reportBug(activity: AppActivity) {
        val appName = activity.getPreferences().appName
        // PackageInfoCompat returns the long version code on every platform level.
        val version = PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0))
        // The body carries the licence id, language, version code and flavour, so a report names
        // the exact build.
        MailUtils.compose(activity, BUG_REPORT_ADDRESS, activity.getString(R.string.report_bug_subject, appName),
            activity.getString(R.string.report_bug_body, AppInfoHelper.licenseId, AppInfoHelper.lang, version, AppInfoHelper.flavor))
    }

    private fun start(activity: AppActivity, intent: Intent) {
        try {
            // ActivityNotFoundException is caught and dropped, so an unhandled intent leaves the
            // current screen as it was.
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}

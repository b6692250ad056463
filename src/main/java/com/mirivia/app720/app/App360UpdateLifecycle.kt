/*
 * Keeps an activity's app content current while it is visible: on start it listens for changes to
 * the stored app preferences and starts a repeating timer, and on stop it removes the listener,
 * cancels the timer and aborts any network requests and downloads. Each timer tick posts a check
 * to the UI thread, which asks the server whether newer content exists. If so, the activity
 * performs the update; if not, pending downloads resume. The same answer can trigger a once-a-day
 * prompt to install a newer store app. The started flag, shared by the callbacks, makes late
 * answers after stop do nothing.
 */
package com.mirivia.app720.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.AppInfoHelper
import com.mirivia.tribe_bnb.R
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.result.Result
import com.afollestad.materialdialogs.MaterialDialog
import data.realm.core.model.AppPreferences as AppPreference
import app.download.AppPreferenceQueries
import app.download.DownloadQueries
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Future
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Registered as a lifecycle observer, so start and stop follow the host activity's ON_START and
 * ON_STOP events.
 */
class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {

    /**
     * True only between start and stop; response callbacks and resumeDownloads check it because
     * they can run after the activity stopped.
     */
    private var started = false

    /**
     * Held so a newer check or stop can cancel the in-flight request.
     */
    private var checkRequest: Request? = null
    private var updateRequest: Request? = null

    private var downloadTask: DownloadTask? = null
    /**
     * The live query result the change listener is attached to; replaced on every start.
     */
    private var preferences: AppPreference? = null

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Read when a check answers and when start decides whether to run the timer; changing it does
     * not start or stop a timer already running.
     */
    var isUpdateAllowed = true

    private fun checkForAppUpdate(
        licenseId: Long,
        updateTimeInSeconds: Long,
        lang: String,
        isForced: Boolean,
        title: String?
    ) {
        Timber.tag("App360").d("checkForAppUpdate - appId: $licenseId, updateTimeInSeconds: $updateTimeInSeconds, lang=$lang")
        // The callback runs when the request completes; it acts only on a non-blank body with no
        // error.
        checkRequest = App360Api.checkAppUpdate(licenseId.toString(), updateTimeInSeconds.toString(), "tribe_bnb").responseString { _: Request, _: Response, result: Result<String, FuelError> ->
            val response = result.component1()
            val fuelError = result.component2()
            if (fuelError == null && response != null && response.isNotBlank()) {
                // A response arriving after stop is logged and otherwise ignored.
                if (started) {
                    // Both stay null if parsing fails, so a malformed body triggers neither an
                    // update nor a dialog.
                    var isUpdateAvailable:Boolean? = null
                    var isNewAndroidAppAvailable:Boolean? = null
                    try{
                        val json = JSONObject(response)
                        val update = json.getJSONObject("response")?.getBoolean("update")
                        // optLong yields 0 when the field is missing, so for example a missing
                        // code gives 0, not above 624, and no store prompt, while 625 gives one.
                        val androidVersionCode = json.getJSONObject("response")?.optLong("android_version_code")
                        isUpdateAvailable = update?: false
                        isNewAndroidAppAvailable = (androidVersionCode ?: 0L) > 624
                    }catch (e: JSONException){
                        Timber.tag("App360").e(e.message ?: "")
                    }

                    if (isUpdateAvailable != null) {
                        if (isUpdateAvailable) {
                            Timber.tag("App360").d("checkForAppUpdate - update available")
                            if (isUpdateAllowed) {
                                Timber.tag("App360").d("checkForAppUpdate - update available && allow updateApp")
                                // Kept so that stop() can cancel it and the next
                                // startUpdateCheck() waits for it.
                                updateRequest = activity.updateApp(licenseId, updateTimeInSeconds, lang, isForced, title) { }
                            } else {
                                Timber.tag("App360").d("checkForAppUpdate - update available but disallow updateApp")
                            }
                        } else {
                            Timber.tag("App360").d("checkForAppUpdate - update not available")
                            resumeDownloads()
                        }
                        // Suggest the new Play Store app at most once a day
                        if (isNewAndroidAppAvailable == true) {
                            val currentDate = Calendar.getInstance()
                            // The saved date plus one day must have passed: a dialog shown at time
                            // T is suppressed until after T + 86,400,000 ms.
                            if (currentDate.timeInMillis >
                                (activity.settings.playStoreDialogDate + DateUtils.DAY_IN_MILLIS)) {
                                // Saved before showing, so dismissing the dialog still counts as
                                // today's prompt.
                                activity.settings.savePlayStoreDialogDate()

                                val builder=MaterialDialog.Builder(activity)
                                builder.title(R.string.new_app_playstore_dialog_title)
                                builder.content(activity.getString(R.string.new_app_playstore_dialog_content, "Sample Stay"))
                                builder.negativeText(R.string.new_app_playstore_dialog_negative_text)
                                builder.positiveText(R.string.new_app_playstore_dialog_positive_text)
                                builder.onPositive{ _, _ ->
                                    val appPackageName = activity.packageName
                                    try {
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                                    } catch (anfe: ActivityNotFoundException) {
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                                    }
                                }
                                builder.cancelable(false)
                                builder.show()
                            }
                        }
                    }
                } else {
                    Timber.tag("App360").e("checkForAppUpdate - activity not active")
                }
            } else {
                if (fuelError != null) {
                    // Logs the first usable detail: the response message if not blank, else the
                    // error message, else the HTTP status code.
                    Timber.tag("App360").e("checkForAppUpdate - ${fuelError.response.responseMessage.let { it.ifBlank { null } ?: fuelError.message ?: fuelError.response.statusCode.toString() }}")
                } else {
                    Timber.tag("App360").e("checkForAppUpdate - request failed")
                }
            }
        }
    }

    fun cancelRequests() {
        // Cancels whatever requests were last issued; finished ones are unaffected.
        checkRequest?.let { it.tryCancel() }
        updateRequest?.let { it.tryCancel() }
        // The task is cancelled without interrupting, and its executor is then shut down to stop
        // queued work.
        downloadTask?.cancel(false)
        downloadTask?.executor?.shutdownNow()
    }

    fun startUpdateCheck() {
        // A running update is left to finish, so no check starts a second one until it is done.
        // Cancelling an earlier check keeps one check from overlapping another.
        if ((updateRequest as? Future<*>)?.isDone == false) return
        checkRequest?.let { it.tryCancel() }

        // Refreshing first makes getPreferences read the latest committed data rather than a stale
        // snapshot.
        activity.app.realm.refresh()
        with(activity.getPreferences()) {
            // The update is marked forced when the stored update time is zero or a pending link is
            // waiting.
            checkForAppUpdate(licenseId, updateTimeInSeconds, activity.settings.getLanguage(licenseId), updateTimeInSeconds == 0L || activity.getPendingLink() != null, establishmentName)
        }
    }

    fun cancelTimer(){
        // Cancelling ends this timer for good; startTimer creates a fresh one on the next start.
        timer?.cancel()
        timer?.purge()

    }

    fun startTimer() {
        // TimerTask runs on the timer's own thread, so the check is posted to the UI thread.
        val timerTask:TimerTask = object : TimerTask(){
            override fun run() {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Skips the tick if the database was closed between scheduling and
                        // running.
                        if (!activity.app.realm.isClosed) {
                            startUpdateCheck()
                        }
                    }
                })
            }
        }
        this.timerTask = timerTask
        val mainTimer :Timer =Timer()
        // Delay 0 checks immediately, then repeats every 90 seconds.
        mainTimer.schedule(timerTask, 0, checkIntervalMs)
        timer = mainTimer
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        started = true
        // Removing the old listeners first keeps repeated start calls from stacking listeners on
        // earlier query results.
        preferences?.removeAllChangeListeners()
        preferences = AppPreferenceQueries.queryAppPreferences(activity.app.realm).findFirstAsync()
        preferences!!.addChangeListener { preferences: AppPreference, changeSet ->
            if (!preferences.isValid()) throw IllegalStateException(AppActivity.preferencesMessage)
            val previousLang = preferences.lang

            AppInfoHelper.update(preferences.licenseId, previousLang, "tribe_bnb")
            activity.setAppPreferences(preferences)
            activity.menuEstablishment.title = preferences.establishmentName
            // The language menu shows only with more than one language: one language hides it.
            activity.menuItemLang.isVisible = preferences.languages.size > 1

            // A null change set, as on the first delivery, applies the toolbar colors without
            // checking which fields changed.
            if (changeSet == null || changeSet.isFieldChanged("headerStyle")) {
                activity.applyToolbarColors(preferences)
            }
            if (changeSet != null && changeSet.isFieldChanged("userConnectionRequired")) {
                val openedFragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (openedFragment is UserFragment) {
                    // Lets an open user screen redraw for the new connection requirement.
                    activity.onBackStackChanged()
                }
                // Sends the user to sign in when a connection became required and no session user
                // exists.
                if (preferences.userConnectionRequired && activity.app.userRepository.session.user == null) {
                    AppNavigator.openConnection(activity)
                }
            }
        }

        if (isUpdateAllowed) {
            startTimer()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Cleared first so callbacks already in flight see the stopped state.
        started = false
        preferences?.removeAllChangeListeners()
        cancelTimer()
        cancelRequests()
    }

    fun resumeDownloads() {
        if (started) {
            // Only one download task runs: any previous one is cancelled before a replacement is
            // created.
            downloadTask?.cancel(false)
            val result = DownloadQueries.queryPendingDownloads(activity.app.realm)
            val pendingCount:Long =result.count()
            Timber.tag("remaining downloads").d(pendingCount.toString())
            // With zero pending downloads, no new task is created, so none runs.
            if (pendingCount> 0) {
                downloadTask = DownloadTask(activity)
                downloadTask?.execute()
            }
        }
    }

    /** Pauses (false) or resumes (true) acting on the checks' answers. */
    fun setChecking(checking: Boolean) {
        // Only the handling of answers changes here; the timer keeps ticking if it was started.
        isUpdateAllowed = checking
    }

    /** The new content is in place: nothing may touch it while the app restarts. */
    fun applyUpdate() = stop()

    /** The content changed: fetch the files it recorded. */
    fun onUpdated() = resumeDownloads()

    companion object {
        // 90,000 ms, that is 90 seconds between checks.
        private const val checkIntervalMs = 90000L
    }
}

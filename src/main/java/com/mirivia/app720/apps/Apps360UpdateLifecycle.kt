/*
 * Keeps the app catalogue in step with the server while the activity is started. ON_START sets the
 * started flag and starts a timer. Every 30 seconds, on the UI thread, the timer asks for either
 * the full catalogue (when no apps are stored) or the changes since the stored last update time. A
 * successful response goes to an AppUpdateTask together with a progress dialog it receives. A tick
 * is skipped while a request or a running task from an earlier tick is still under way. ON_STOP
 * clears the flag, cancels the timer and tries to cancel the request and the task in flight.
 */
package com.mirivia.app720.apps

import android.os.AsyncTask
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.AppUpdateTask
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.network.api.AppsApi
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.fuel.core.Request
import com.afollestad.materialdialogs.MaterialDialog
import app.download.AppQueries
import timber.log.Timber
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Future

class Apps360UpdateLifecycle(val activity: BaseActivity) : LifecycleObserver,
    AppUpdateListener {
    /**
     * A new Timer is created on every start, because a cancelled Timer cannot schedule again.
     */
    private var updateTimer: Timer? = null
    private var updateTimerTask: TimerTask? = null
    private var updateTask: AppUpdateTask? = null
    /**
     * Kept so the timer can tell whether the last request is still in flight, and so stop() can
     * cancel it.
     */
    private var downloadRequest: Request? = null
    /**
     * True between ON_START and ON_STOP; the response callback reads it so that a reply arriving
     * after stop starts no update task.
     */
    private var started = false

    /**
     * Cancels the timer and drops its queued tasks; the fields keep their old objects until the
     * next start replaces them.
     */
    private fun cancelTimer() {
        updateTimer?.cancel()
        updateTimer?.purge()
    }

    private fun fetchAppsUpdate(updateTimeInSeconds: Long, showDialog: Boolean) {
        var progressDialog: MaterialDialog? = null
        // Current time in whole seconds less one, taken before the request goes out; for example,
        // 12 345 678 ms gives 12 345 - 1 = 12 344. It is passed to the task next to the requested
        // time.
        val updateTime = Calendar.getInstance().timeInMillis / 1000 - 1L

        Timber.tag("Apps").d("getAppsUpdate - updateTimeInSeconds: $updateTimeInSeconds")

        // showDialog is true only when the requested time is 0, so the blocking dialog appears for
        // a full download and not for periodic update checks.
        if (showDialog) {
            val builder = MaterialDialog.Builder(activity)
            var updateStr = "Téléchargement des applications"
            if (updateTimeInSeconds != 0L) {
                updateStr = "Téléchargement des mise à jour d'applications"
            }
            builder.title(updateStr).content("Veuillez patienter..").cancelable(false)
                .progress(true, 100);
            progressDialog = builder.show();
        }
        downloadRequest = AppsApi.getApps360(updateTimeInSeconds.toString()).responseString { _, _, result ->
            if (activity.realmManager.realm.isClosed) return@responseString
            // Any exception from cancelling the dialog is swallowed, so the result is still
            // processed.
            try {
                progressDialog?.cancel()
            } catch (ignored: Exception) {
            }

            val (data, error) = result
            if (error == null && data != null) {
                if (this.started) {
                    Timber.tag("Apps").d("getAppsUpdate - activity active")
                    val builder = MaterialDialog.Builder(activity)

                    var updateStr = "Enregistrement des données"
                    if (updateTimeInSeconds != 0L) {
                        updateStr = "Mise à jour des données"
                    }

                    builder.title(updateStr)
                        .content("Veuillez patienter..")
                        .cancelable(false)
                        .progress(false, 100, true)
                    // built but not shown; handed to the update task
                    val saveProgress = builder.build()

                    Timber.tag("Apps").i("data : $data")
                    // The task receives this object, the response text, both timestamps and the
                    // showDialog flag.
                    updateTask = AppUpdateTask(
                        activity, this, activity.updateStore, saveProgress,
                        data, updateTimeInSeconds, updateTime, showDialog
                    )
                    updateTask!!.execute()
                } else {
                    Timber.tag("Apps").d("getAppsUpdate - activity not active")
                }
            } else {
                // A failure is only logged; nothing is stored, and the next timer tick asks again.
                if (error != null) {
                    Timber.tag("Apps").d("getAppsUpdate - " + error.response.responseMessage)
                } else {
                    Timber.tag("Apps").d("getAppsUpdate - request failed")
                }
            }

        }
    }

    override fun onAppUpdateStateChanged(appUpdateState: AppUpdateState) {

    }

    /**
     * tryCancel stops the request if it is still running; cancel(false) marks the task cancelled
     * without interrupting a doInBackground that is already in progress.
     */
    fun cancelPendingWork() {
        downloadRequest?.tryCancel()
        updateTask?.cancel(false)
    }

    fun scheduleUpdates() {
        updateTimerTask = object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    if (activity.realmManager.realm.isClosed) return@runOnUiThread
                    // While the catalogue is still on its way this tick is skipped, so a slow
                    // request is not cancelled and started again.
                    if ((downloadRequest as? Future<*>)?.isDone == false) return@runOnUiThread
                    // Only a task in the RUNNING state blocks the tick; a finished or not yet
                    // started task does not.
                    if (updateTask != null && updateTask!!.status == AsyncTask.Status.RUNNING) {
                        return@runOnUiThread
                    }
                    val appCount = AppQueries.queryApps(activity.realmManager.realm).count()
                    // With no stored apps, time 0 requests the full catalogue and shows the
                    // dialog; otherwise only changes since the stored time are requested. For
                    // example, 3 apps and a lastUpdateTime of 500 lead to fetchAppsUpdate(500,
                    // false).
                    val updateTime = if (appCount == 0L) 0L else activity.updateStore.lastUpdateTime
                    fetchAppsUpdate(updateTime, updateTime == 0L)
                }
            }
        }
        updateTimer = Timer()
        // The first run is immediate (delay 0) and later runs follow every 30 000 ms.
        updateTimer!!.scheduleAtFixedRate(updateTimerTask, 0, 30000L)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        started = true
        scheduleUpdates()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        started = false
        // The timer is cancelled before the pending work, so no further tick can start a new
        // request afterwards.
        cancelTimer()
        cancelPendingWork()
    }
}

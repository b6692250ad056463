package com.mirivia.app720.apps

import android.os.AsyncTask
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.AppUpdateTask
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.network.api.AppsApi
import com.github.kittinunf.fuel.core.requests.c
import com.github.kittinunf.fuel.core.t
import d.a.a.f_2
import app.download.AppQueries
import l.a.a
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Observes the activity's lifecycle and polls for app updates every 30 seconds between ON_START
 * and ON_STOP.
 */
class Apps360UpdateLifecycle(val activity: BaseActivity) : LifecycleObserver,
    AppUpdateListener {
    private var updateTimer: Timer? = null
    private var updateTimerTask: TimerTask? = null
    private var updateTask: AppUpdateTask? = null
    private var downloadRequest: t? = null
    private var started = false

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so scheduleUpdates always creates a new
     * one.
     */
    private fun cancelTimer() {
        updateTimer?.cancel()
        updateTimer?.purge()
    }

    private fun fetchAppsUpdate(updateTimeInSeconds: Long, showDialog: Boolean) {
        var progressDialog: f_2? = null
        // Whole seconds, taken before the request and one second back: 1,700,000,000,750 ms gives
        // 1,699,999,999.
        val updateTime = Calendar.getInstance().timeInMillis / 1000 - 1L

        a.a("Apps").a("getAppsUpdate - updateTimeInSeconds: $updateTimeInSeconds")

        if (showDialog) {
            val builder = f_2.e_2(activity)
            var updateStr = "Téléchargement des applications"
            // Zero means a full download. Any other value is an update since that time.
            if (updateTimeInSeconds != 0L) {
                updateStr = "Téléchargement des mise à jour d'applications"
            }
            builder.D(updateStr).f("Veuillez patienter..").b(false)
                .z(true, 100);
            progressDialog = builder.B();
        }
        downloadRequest = AppsApi.getApps360(updateTimeInSeconds.toString()).s { _, _, result ->
            if (activity.realmManager.realm.isClosed) return@s
            // Exceptions from dismissing the dialog are swallowed so the result is still handled.
            try {
                progressDialog?.cancel()
            } catch (ignored: Exception) {
            }

            val (data, error) = result
            if (error == null && data != null) {
                // The response can arrive after ON_STOP. Its data is then dropped and fetched
                // again on the next start.
                if (this.started) {
                    a.a("Apps").a("getAppsUpdate - activity active")
                    val ib = f_2.e_2(activity)

                    var updateStr = "Enregistrement des données"
                    if (updateTimeInSeconds != 0L) {
                        updateStr = "Mise à jour des données"
                    }

                    ib.D(updateStr)
                        .f("Veuillez patienter..")
                        .b(false)
                        .A(false, 100, true)
                    // built but not shown; handed to the update task
                    val saveProgress = ib.a()

                    a.a("Apps").d("data : $data")
                    updateTask = AppUpdateTask(
                        activity, this, activity.updateStore, saveProgress,
                        data, updateTimeInSeconds, updateTime, showDialog
                    )
                    updateTask!!.execute()
                } else {
                    a.a("Apps").a("getAppsUpdate - activity not active")
                }
            } else {
                if (error != null) {
                    a.a("Apps").a("getAppsUpdate - " + error.d().f())
                } else {
                    a.a("Apps").a("getAppsUpdate - request failed")
                }
            }

        }
    }

    override fun onAppUpdateStateChanged(appUpdateState: AppUpdateState) {

    }

    fun cancelPendingWork() {
        downloadRequest?.c()
        updateTask?.cancel(false)
    }

    fun scheduleUpdates() {
        updateTimerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the Realm work below is moved to
                // the UI thread.
                activity.runOnUiThread {
                    if (activity.realmManager.realm.isClosed) return@runOnUiThread
                    downloadRequest?.c()
                    // While a save is running this tick is skipped, so a second update task is not
                    // started.
                    if (updateTask != null && updateTask!!.status == AsyncTask.Status.RUNNING) {
                        return@runOnUiThread
                    }
                    val appCount = AppQueries.queryApps2(activity.realmManager.realm).g()
                    // With no apps stored, everything is fetched from time zero with a progress
                    // dialog. A stored lastUpdateTime of zero does the same.
                    val updateTime = if (appCount == 0L) 0L else activity.updateStore.lastUpdateTime
                    fetchAppsUpdate(updateTime, updateTime == 0L)
                }
            }
        }
        updateTimer = Timer()
        // The first run is immediate, then one every 30,000 ms.
        updateTimer!!.scheduleAtFixedRate(updateTimerTask, 0, 30000L)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        started = true
        scheduleUpdates()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Cleared first so a response still in flight is discarded.
        started = false
        cancelTimer()
        cancelPendingWork()
    }
}

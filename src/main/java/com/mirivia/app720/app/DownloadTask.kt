package com.mirivia.app720.app

import android.os.AsyncTask
import app.download.DownloadHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Fetches the pending downloads in the background and reports the progress to the activity. */
class DownloadTask(private val activity: AppActivity) : AsyncTask<Void, Long, Unit>() {
    /** Runs the downloads; shut down to stop them. */
    val executor: ExecutorService = Executors.newFixedThreadPool(3)

    override fun doInBackground(vararg params: Void?) {
        DownloadHelper.downloadAll(activity.applicationContext, executor, false) { current, total ->
            publishProgress(current + 1L, total.toLong())
        }
    }

    override fun onProgressUpdate(vararg values: Long?) {
        activity.onAppUpdateProgress(values[0] ?: 0L, values[1] ?: 0L)
    }
}

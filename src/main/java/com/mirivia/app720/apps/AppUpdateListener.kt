/*
 * Callback through which an update run reports its new AppUpdateState.
 */
package com.mirivia.app720.apps

import com.mirivia.app720.AppUpdateState

interface AppUpdateListener {
    fun onAppUpdateStateChanged(appUpdateState: AppUpdateState)
}

package com.mirivia.app720.app

import androidx.lifecycle.LifecycleObserver

/** Observer for the app screen's periodic jobs; it has none, as the update check runs in [App360UpdateLifecycle]. */
class CronLifecycle(val activity: AppActivity) : LifecycleObserver

package com.mirivia.app720.app

import androidx.lifecycle.LifecycleObserver

/** Periodic jobs of the app screen; the update check has its own lifecycle, so none is left here. */
class CronLifecycle(val activity: AppActivity) : LifecycleObserver

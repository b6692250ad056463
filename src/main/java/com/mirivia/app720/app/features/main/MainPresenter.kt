/*
 * Presenter contract for the main activity: attach or detach it, and handle intents.
 */
package com.mirivia.app720.app.features.main

import android.content.Intent
import com.mirivia.app720.app.AppActivity

interface MainPresenter {
    fun attach(view: AppActivity)
    fun detach()
    fun initCollectoMode(activity: AppActivity)
    fun handleIntent(intent: Intent?)
}

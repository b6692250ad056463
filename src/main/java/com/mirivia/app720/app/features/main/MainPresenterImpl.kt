package com.mirivia.app720.app.features.main

import android.content.Intent
import com.mirivia.app720.app.AppActivity

/** The activity handles links and payments itself; the presenter only holds its view. */
class MainPresenterImpl(private var view: AppActivity?) : MainPresenter {
    override fun attach(view: AppActivity) {
        this.view = view
    }

    override fun detach() {
        view = null
    }

    /** The collecto mode is not part of this flavour. */
    override fun initCollectoMode(activity: AppActivity) {}

    override fun handleIntent(intent: Intent?) {}
}

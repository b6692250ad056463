package com.mirivia.app720.utils

import android.view.View
import android.widget.TextView

object ViewUtils {
    /**
     * Sets the text, and hides the view when there is none.
     */
    fun setText(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

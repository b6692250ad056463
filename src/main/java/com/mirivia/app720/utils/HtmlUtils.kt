package com.mirivia.app720.utils

object HtmlUtils {
    /**
     * Trims the raw body HTML before it is shown.
     */
    fun prepare(body: String): String = body.trim()
}

/*
 * Starts a mail app's compose screen prefilled with recipient, subject and body.
 */
package com.mirivia.app720.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object MailUtils {
    /**
     * Opens a mail app on a new message to the address.
     */
    fun compose(activity: Activity, to: String?, subject: String, body: String) {
        // A bare "mailto:" URI keeps ACTION_SENDTO to mail apps; the recipient travels as a
        // one-element EXTRA_EMAIL array.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        // Without any mail app, the ActivityNotFoundException is swallowed and nothing is shown.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}

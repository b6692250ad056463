package com.mirivia.app720.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object CallHelper {
    /** Opens the dialer on the number; a blank number does nothing. */
    fun call(activity: Activity, phoneNumber: String?) {
        if (phoneNumber.isNullOrBlank()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim())))
        } catch (e: ActivityNotFoundException) {
        }
    }
}

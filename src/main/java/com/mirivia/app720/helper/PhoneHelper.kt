package com.mirivia.app720.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object PhoneHelper {
    /**
     * Opens the dialler with the number filled in.
     */
    fun dial(activity: Activity, number: String?) {
        try {
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        } catch (e: ActivityNotFoundException) {
        }
    }
}

/*
 * Activity helpers for dp-to-pixel conversion, via Context.dpToPx, and for the screen width in
 * pixels.
 */
package com.mirivia.app720.util

import android.app.Activity

object DimensionUtils {
    fun dpToPx(activity: Activity, dp: Float): Int = activity.dpToPx(dp)

    fun getScreenWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels
}

/*
 * Context form of dp-to-pixel conversion, rounded as Context.dpToPx does.
 */
package com.mirivia.app720.utils

import android.content.Context
import com.mirivia.app720.util.dpToPx

object DimensionUtils {
    fun toPx(context: Context, dp: Float): Int = context.dpToPx(dp)
}

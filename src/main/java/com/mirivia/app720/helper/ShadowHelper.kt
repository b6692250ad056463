/*
 * Blends two ARGB colours by linear interpolation of each channel, alpha included, with ratio
 * weighting the second colour.
 */
package com.mirivia.app720.helper

import android.graphics.Color

object ShadowHelper {
    /**
     * Mixes two colours channel by channel: ratio 0 gives color1, 1 gives color2.
     */
    fun blend(color1: Int, color2: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        // Each channel is truncated, not rounded: opaque black and white at ratio 0.5 give 127.5
        // per colour channel, so 127.
        return Color.argb(
            (Color.alpha(color1) * inverse + Color.alpha(color2) * ratio).toInt(),
            (Color.red(color1) * inverse + Color.red(color2) * ratio).toInt(),
            (Color.green(color1) * inverse + Color.green(color2) * ratio).toInt(),
            (Color.blue(color1) * inverse + Color.blue(color2) * ratio).toInt()
        )
    }
}

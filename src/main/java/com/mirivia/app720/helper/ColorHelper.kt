package com.mirivia.app720.helper

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

object ColorHelper {
    /**
     * Row background: transparent, tinted with a light shade of the colour while pressed.
     */
    fun createBackground(color: Int): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(color and 0x00FFFFFF or 0x33000000))
        addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    }
}

package com.mirivia.app720.app.features.wall

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * Scrolls the wall so that the target item lands at the top of the list.
 */
class WallSmoothScroller(context: Context, listener: View.OnClickListener) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference() = SNAP_TO_START
}

package com.mirivia.app720.helper

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView whose horizontal fling is slowed down, so a flick moves the carousel by few cards.
 */
class SlowdownRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    override fun fling(velocityX: Int, velocityY: Int): Boolean = super.fling(velocityX / 2, velocityY)
}

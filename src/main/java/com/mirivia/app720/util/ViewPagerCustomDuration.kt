/*
 * Stretches or shortens ViewPager page-change animations by using reflection to swap the pager's
 * private Scroller for one that multiplies each requested duration by scrollDurationFactor.
 */
package com.mirivia.app720.util

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose page scrolls last scrollDurationFactor times their normal duration.
 */
class ViewPagerCustomDuration @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * Built with ViewPager's own static interpolator, so only the duration changes and not the
     * easing curve; it is declared before init so that it exists when init installs it.
     */
    private val scroller = ScrollerCustomDuration(context, interpolator())

    var scrollDurationFactor: Double
        get() = scroller.scrollDurationFactor
        set(value) {
            scroller.scrollDurationFactor = value
        }

    init {
        // ViewPager keeps its Scroller private; this one takes its place.
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(this, scroller)
    }

    private fun interpolator(): Interpolator {
        val field = ViewPager::class.java.getDeclaredField("sInterpolator")
        field.isAccessible = true
        return field.get(null) as Interpolator
    }

    private class ScrollerCustomDuration(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        var scrollDurationFactor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // With scrollDurationFactor 2.0, a 250 ms scroll runs 500 ms; the product is truncated
            // toward zero.
            super.startScroll(startX, startY, dx, dy, (duration * scrollDurationFactor).toInt())
        }
    }
}

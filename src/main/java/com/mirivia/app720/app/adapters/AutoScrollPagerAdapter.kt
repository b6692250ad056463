/*
 * Shows a list of items as pages of a ViewPagerCustomDuration, inflating one layout per page and
 * passing each page to onViewInit to fill. setItems swaps the list, refreshes the pager, then
 * starts or stops a Timer. On each tick, on the UI thread, the Timer moves one page forward, or
 * back to the first page after the last. Touches on the pager set lastTouchTime, and ticks are
 * skipped until touchIdleMs has passed.
 */
package com.mirivia.app720.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ViewPagerCustomDuration
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class AutoScrollPagerAdapter<E>(private val activity: AppActivity,
                                private val onViewInit: (view: View, obj: E, position: Int) -> Unit,
                                private val layoutRes: Int,
                                val normalScrollFactor: Double = 5.0,
                                val rewindScrollFactor: Double = 2.0,
                                val touchIdleMs: Int = 3000,
                                private var autoScroll: Boolean = false,
                                private val initialDelayMs: Long = 4000,
                                private val periodMs: Long = 6000,
                                val viewPager: ViewPagerCustomDuration) :
    PagerAdapter() {

    /**
     * Epoch milliseconds of the latest pager touch; it is 0 until the first touch, so the idle
     * check passes at once.
     */
    private var lastTouchTime = 0L
    var items: List<E>? = null
        private set
    private var timer: Timer? = null

    init {
        viewPager.setOnTouchListener { _, _ ->
            setLastTouchTime(Calendar.getInstance().timeInMillis)
            // Returning false leaves the touch unconsumed, so the pager still handles swipes.
            false
        }
    }

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun getCount() = items?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(layoutRes, null)
        items?.takeIf { position <= it.size }?.let {
            onViewInit(view, it[position], position)
        }
        container.addView(view, 0)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    fun startAutoScroll() {
        // With autoScroll off, no list, or at most one item, any running timer is cancelled
        // instead.
        if (!autoScroll || (items?.size ?: 0) <= 1) {
            stopAutoScroll()
        } else {
            timer?.cancel()
            // A cancelled java.util.Timer cannot schedule again, so each start makes a new one.
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so the pager calls are posted to
                    // the UI thread.
                    activity.runOnUiThread {
                        try {
                            items?.takeIf { it.isNotEmpty() }?.let { notNullItems->
                                val now = Calendar.getInstance().timeInMillis
                                // E.g. with a touch at 10000 ms and touchIdleMs 3000, ticks up to
                                // 13000 ms are skipped.
                                if (now > lastTouchTime + touchIdleMs) {
                                    // E.g. with 3 items, pages 0 and 1 advance by one, while on
                                    // page 2 the pager returns to 0 using rewindScrollFactor.
                                    if (viewPager.currentItem < notNullItems.size - 1) {
                                        viewPager.scrollDurationFactor = normalScrollFactor
                                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                                    } else {
                                        viewPager.scrollDurationFactor = rewindScrollFactor
                                        viewPager.setCurrentItem(0, true)
                                        viewPager.scrollDurationFactor = normalScrollFactor
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            // Any failure while moving the pager cancels the timer until
                            // startAutoScroll runs again.
                            stopAutoScroll()
                        }
                    }
                }
            }, initialDelayMs, periodMs)
        }
    }

    fun setItems(items: List<E>?, autoScroll: Boolean = false) {
        this.items = items
        // autoScroll defaults to false here, replacing the constructor value on every call.
        this.autoScroll = autoScroll
        notifyDataSetChanged()
        startAutoScroll()
    }

    fun stopAutoScroll() {
        timer?.cancel()
    }

    fun getLastTouchTime() = lastTouchTime

    fun setLastTouchTime(lastTouchTime: Long) {
        this.lastTouchTime = lastTouchTime
    }
}

/*
 * Tests two reusable components inside an opened app. The first is DatePickerFragment, which takes
 * a 1-based month or none, shows a DatePickerDialog and reports the chosen date to its
 * DateSetListener. The second is AutoScrollPagerAdapter on a ViewPagerCustomDuration, which pages
 * by itself at a set period and pauses after a touch. The pager's timing is observed by idling the
 * main looper with short sleeps.
 */
package com.mirivia.app720.app.features

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.adapters.AutoScrollPagerAdapter
import com.mirivia.app720.app.features.datepicker.DatePickerFragment
import com.mirivia.app720.app.features.datepicker.DateSetListener
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.tribe_bnb.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(AppTestRunner::class)
class ComponentsTest {
    @Test
    fun datePickerOpensOnTheGivenDateOrTodayAndReportsOneBasedMonths() {
        val activity = openApp()
        var picked: List<Int>? = null
        fun DatePicker.date() = listOf(year, month, dayOfMonth)
        // Shows a picker for day 15 of the given month in 2024 and returns its dialog once the
        // looper has run; a null month is passed through unchanged.
        fun picker(month: Int?) = DatePickerFragment().apply {
            year = 2024
            this.month = month
            day = 15
            listener = object : DateSetListener {
                override fun onDateSelected(year: Int, month: Int, day: Int) { picked = listOf(year, month, day) }
            }
            show(activity.supportFragmentManager, null)
            ShadowLooper.idleMainLooper()
        }.dialog as DatePickerDialog
        val march = picker(3)
        // Month 3 opens as DatePicker month 2, because DatePicker months start at 0.
        assertEquals(listOf(2024, 2, 15), march.datePicker.date())
        // DatePicker month 11 is December, which the listener receives as 12.
        march.datePicker.updateDate(2025, 11, 31)
        march.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(2025, 12, 31), picked)
        val today = with(Calendar.getInstance()) { listOf(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)) }
        // With a null month, year and day are ignored too, and the picker opens on today's date.
        assertEquals(today, picker(null).datePicker.date())
    }

    @Test
    fun pagerPagesOnItsOwnUntilTouchedAndNotWithFewerThanTwoItems() {
        val activity = openApp()
        val pager = ViewPagerCustomDuration(activity)
        activity.addContentView(pager, ViewGroup.LayoutParams(400, 400))
        // Pages every 300 ms from the start and pauses for 1000 ms after a touch.
        val adapter = AutoScrollPagerAdapter<String>(activity, { view, item, _ -> (view as TextView).text = item },
            R.layout.viewholder_sheet_content_header_title, touchIdleMs = 1000, initialDelayMs = 0, periodMs = 300, viewPager = pager)
        pager.adapter = adapter
        fun hold() = repeat(35) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // Two items with auto-scroll off, and one item with it on, must both stay on page 0
        // through about 0.7 s of idling.
        for ((items, auto) in listOf(listOf("a", "b") to false, listOf("a") to true)) {
            adapter.setItems(items, auto)
            hold()
            assertEquals(0, pager.currentItem)
        }
        adapter.setItems(listOf("a", "b", "c"), true)
        assertTrue(texts(pager).containsAll(listOf("a", "b")))
        val seen = mutableListOf(pager.currentItem)
        // Records each page change until four positions are seen, which shows the wrap from the
        // last page back to 0.
        until { pager.currentItem.let { if (it != seen.last()) seen.add(it) }; seen.size == 4 }
        assertEquals(listOf(0, 1, 2, 0), seen)
        // A touch down pauses paging; about 0.7 s later, still within the 1000 ms pause, the pager
        // remains on page 0 before it resumes.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        hold()
        assertEquals(0, pager.currentItem)
        until { pager.currentItem == 1 }
        // Stops the scheduled paging so that it does not keep running after the test.
        adapter.stopAutoScroll()
    }
}

package com.mirivia.app720.extensions

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.mirivia.app720.utils.KeyboardUtils

fun Activity.hideKeyboard() = KeyboardUtils.hideKeyboard(this)

/** Shows the count on the badge, hidden at 0. */
fun TextView.setBadgeCount(count: Int) {
    text = if (count > 99) "99+" else count.toString()
    visibility = if (count > 0) View.VISIBLE else View.GONE
}

/*
 * Receives a picked date, with the month given from DatePickerFragment as 1 to 12.
 */
package com.mirivia.app720.app.features.datepicker

interface DateSetListener {
    fun onDateSelected(year: Int, month: Int, day: Int)
}

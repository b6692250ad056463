/*
 * Shows the platform date picker set to a given date, or to today when any of year, month or day
 * is unset, and passes the chosen date to the listener. Callers use months 1 to 12, and the dialog
 * uses 0 to 11, so the month is shifted down going in and up coming out.
 */
package com.mirivia.app720.app.features.datepicker

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class DatePickerFragment : DialogFragment(),
        DatePickerDialog.OnDateSetListener {

    var year: Int? = null
    var month: Int? = null
    var day: Int? = null
    var listener: DateSetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var year = this.year
        // DatePickerDialog months are zero-based
        var month = this.month?.minus(1)
        var day = this.day

        // One missing part discards all three. Calendar.MONTH is already zero-based, so it needs
        // no shift.
        if (day == null || month == null || year == null) {
            val cal = Calendar.getInstance()
            year = cal.get(Calendar.YEAR)
            month = cal.get(Calendar.MONTH)
            day = cal.get(Calendar.DAY_OF_MONTH)
        }

        return DatePickerDialog(activity!!, this,
                year, month, day)
    }

    override fun onDateSet(view: DatePicker?,
                           year: Int,
                           month: Int,
                           day: Int) {
        // Converts back to 1 to 12 for the listener, so a picked March arrives as 2 and is passed
        // on as 3.
        listener?.onDateSelected(year, month + 1, day)
    }
}

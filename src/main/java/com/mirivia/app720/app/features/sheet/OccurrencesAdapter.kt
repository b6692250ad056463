/*
 * Lists occurrences as row_card cards sized to their content, drawn in the given colour. Each card
 * is titled with its start and end times joined by " - ", or with the all-day text when neither
 * time is set.
 */
package com.mirivia.app720.app.features.sheet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.db.entities.SheetOccurrence
import com.mirivia.tribe_bnb.R

/**
 * The times of one period of a sheet, as a horizontal list of cards in the colour.
 */
class OccurrencesAdapter(
    val activity: AppActivity,
    val fragment: Fragment,
    val color: Int,
    val sheetDbId: String,
    val sheetId: String
) : RecyclerView.Adapter<OccurrencesAdapter.ViewHolder>() {

    private var rows: List<SheetOccurrence> = emptyList()

    fun setItems(rows: List<SheetOccurrence>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_card, parent, false).apply {
            // The width is reset to wrap content so each card fits its text instead of the
            // layout's width.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        val title = holder.itemView.findViewById<TextView>(R.id.textViewTitle)
        // Null and blank times are dropped. 10:00 and 12:00 give "10:00 - 12:00", 10:00 and null
        // give "10:00", and two blanks give the all_day string.
        title.text = listOfNotNull(row.timeStart, row.timeEnd).filter { it.isNotBlank() }.joinToString(" - ")
            .ifEmpty { activity.getString(R.string.all_day) }
        title.setTextColor(color)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

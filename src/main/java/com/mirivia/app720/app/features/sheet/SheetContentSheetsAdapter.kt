/*
 * Binds a list of sheets and one shared category name to fixed-width row_card cards. Every card
 * shows the same subtitle, and a tap opens that card's sheet through AppNavigator.
 */
package com.mirivia.app720.app.features.sheet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.utils.ViewUtils
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R

/**
 * A horizontal strip of sheet cards, each cellWidth wide, with the category name under the title
 * when given. A tap opens the sheet.
 */
class SheetContentSheetsAdapter(val activity: AppActivity, val cellWidth: Int) : RecyclerView.Adapter<SheetContentSheetsAdapter.ViewHolder>() {

    private var sheets: List<Sheet> = emptyList()
    private var categoryName: String? = null

    /**
     * Both values are replaced together and the whole list is redrawn. A null category name is
     * passed to ViewUtils.setText for every card.
     */
    fun setItems(sheets: List<Sheet>, categoryName: String?) {
        this.sheets = sheets
        this.categoryName = categoryName
        notifyDataSetChanged()
    }

    override fun getItemCount() = sheets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_card, parent, false)
        // Set as each view is inflated, so every card takes cellWidth in pixels, the unit
        // layoutParams use.
        view.layoutParams.width = cellWidth
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sheet = sheets[position]
        holder.itemView.findViewById<TextView>(R.id.textViewTitle).text = sheet.title
        ViewUtils.setText(holder.itemView.findViewById(R.id.textViewSubtitle), categoryName)
        // The listener is set on every bind, so a recycled card opens the sheet it now shows.
        holder.itemView.setOnClickListener { AppNavigator.openSheet(activity, sheet.id, null) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

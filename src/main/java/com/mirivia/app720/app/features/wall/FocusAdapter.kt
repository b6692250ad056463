/*
 * Fills a strip of fixed-width cards from a mixed list. setItems swaps the whole list and redraws
 * it. onCreateViewHolder forces each inflated card to itemWidth pixels, and onBindViewHolder picks
 * what a card shows from the runtime type of its item.
 */
package com.mirivia.app720.app.features.wall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.utils.ViewUtils
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R

/**
 * The focus carousel: a String item shows the app image, a sheet shows its image and title and
 * opens on tap. Each card is itemWidth wide.
 */
class FocusAdapter(val activity: AppActivity, val itemWidth: Int) : RecyclerView.Adapter<FocusAdapter.ViewHolder>() {

    private var items: List<Any> = emptyList()

    fun setItems(items: List<Any>) {
        this.items = items
        // The whole list is replaced, so every visible card is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_focus, parent, false)
        // Set on the inflated layout params, so every card has the same width whatever the layout
        // file says.
        view.layoutParams.width = itemWidth
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = holder.itemView.findViewById<SimpleDraweeView>(R.id.imageViewFocus)
        val title = holder.itemView.findViewById<TextView>(R.id.textViewTitle)
        // Only a Sheet gets a title and a tap action. Any other item gets the app image, no title,
        // and no listener.
        when (val item = items[position]) {
            is Sheet -> {
                image.setImageURI(item.imageUrl)
                ViewUtils.setText(title, item.title)
                holder.itemView.setOnClickListener { AppNavigator.openSheet(activity, item.id, null) }
            }
            else -> {
                image.setImageURI(activity.getAppConfig().getImageUrl())
                ViewUtils.setText(title, null)
                // Cleared because holders are recycled: a card that last showed a sheet would
                // otherwise still open that sheet.
                holder.itemView.setOnClickListener(null)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

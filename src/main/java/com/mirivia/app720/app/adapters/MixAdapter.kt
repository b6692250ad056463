/*
 * Shows a mixed list in one RecyclerView. setItems copies the given list, getItemViewType sorts
 * each entry into a header, category or sheet row, and onBindViewHolder puts a title into the
 * shared ViewHolder; favourite sheets also get their row title as a subtitle. A tap goes to
 * wallItemDelegate when one is set, and otherwise open() navigates through AppNavigator. A drag
 * swaps entries in the private copy, and when the host is a FavoritesFragment the move is passed
 * on to it. The divider methods pick the grey or the inset line for the DividerProvider queries.
 */
package com.mirivia.app720.app.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.favorites.FavoritesFragment
import com.mirivia.app720.app.features.favorites.ItemTouchHelperAdapter
import com.mirivia.app720.util.decoration.DividerProvider
import com.mirivia.app720.utils.ViewUtils
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R
import data.storage.local.models.FavoriteSheet
import shared.data.core.model.Category
import java.util.Collections

/**
 * A list mixing String headers, categories, favourite sheets and sheets; a tap opens the item,
 * or hands it to wallItemDelegate when one is given.
 */
class MixAdapter(
    val activity: AppActivity,
    val fragment: Fragment,
    val wallItemDelegate: ((Any) -> Unit)? = null
) : RecyclerView.Adapter<MixAdapter.ViewHolder>(), DividerProvider, ItemTouchHelperAdapter {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CATEGORY = 1
        const val TYPE_SHEET = 2
    }

    /**
     * Held as a mutable copy so that onItemMove can swap entries without changing the caller's
     * list.
     */
    private var items: MutableList<Any> = mutableListOf()

    fun setItems(items: List<Any>) {
        this.items = items.toMutableList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Any entry that is neither a String nor a Category counts as a sheet row. This includes
     * FavoriteSheet and Sheet.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is String -> TYPE_HEADER
        is Category -> TYPE_CATEGORY
        else -> TYPE_SHEET
    }

    /**
     * Headers use row_title. Categories and both kinds of sheet share row_entry.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater.from(parent.context)
        .inflate(if (viewType == TYPE_HEADER) R.layout.row_title else R.layout.row_entry, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Only a favourite sheet passes a subtitle, its row's title. Every other row passes null
        // for the subtitle.
        when (item) {
            is String -> holder.bind(item, null)
            is Category -> holder.bind(item.name, null)
            is FavoriteSheet -> holder.bind(item.sheet.title, item.row?.title)
            is Sheet -> holder.bind(item.title, null)
        }
        // Headers get a null listener, which clears any listener left on a recycled row. Every
        // other row gets a fresh listener on each bind.
        holder.itemView.setOnClickListener(if (item is String) null else View.OnClickListener {
            // When a delegate exists, invoke returns Unit, which is non-null. So open() runs only
            // when wallItemDelegate is null.
            wallItemDelegate?.invoke(item) ?: open(item)
        })
    }

    private fun open(item: Any) {
        // Strings never reach here because header rows have no listener. A favourite sheet opens
        // its underlying sheet's id.
        when (item) {
            is Category -> AppNavigator.openCategory(activity, item.id)
            is FavoriteSheet -> AppNavigator.openSheet(activity, item.sheet.id, null)
            is Sheet -> AppNavigator.openSheet(activity, item.id, null)
        }
    }

    // Drag to reorder: the item moves, and on the favourites list the new order is stored. Swiping is disabled.
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // The swap happens on the private copy before notifying, so the adapter's data already
        // matches the moved views.
        Collections.swap(items, fromPosition, toPosition)
        (fragment as? FavoritesFragment)?.storeMove(fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        // Returning true reports the move as accepted.
        return true
    }

    override fun onItemDismiss(position: Int) {}

    /**
     * Each drawable is loaded on first use and then reused for every later divider query.
     */
    private val greyDivider by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_grey_medium_dark_1px) }
    private val marginDivider by lazy { ContextCompat.getDrawable(activity, R.drawable.divider_margin_start_1px) }

    // A header runs straight into its section; other sections end with the grey line, as does
    // the list. Rows of one section are split by the inset line.
    override fun getDividerForPair(viewType1: Int, viewType2: Int): Drawable? = if (viewType1 == TYPE_HEADER) null else greyDivider
    /**
     * Every position gets the grey line at its bottom, and none gets a top line.
     */
    override fun getBottomDivider(position: Int): Drawable? = greyDivider
    override fun getTopDivider(position: Int): Drawable? = null
    override fun getItemDivider(position: Int): Drawable? = if (position == TYPE_HEADER) null else marginDivider

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(title: String?, subtitle: String?) {
            itemView.findViewById<TextView>(R.id.textViewTitle).text = title
            // row_title may have no subtitle view, so the subtitle is set only when findViewById
            // finds one.
            itemView.findViewById<TextView>(R.id.textViewSubtitle)?.let { ViewUtils.setText(it, subtitle) }
        }
    }
}

/*
 * Flattens several separately set sections into one list of rows for the wall. Each setter stores
 * its section and calls update, which rebuilds items in a fixed order and redraws everything.
 * getItemViewType maps each item's runtime type to a row type. onCreateViewHolder picks the layout
 * and, for rows that hold a list, installs a nested adapter once per holder; onBindViewHolder then
 * only pushes the section's data into that adapter. The toggle row reads and writes the
 * inside/outside mode held by the fragment.
 */
package com.mirivia.app720.app.features.wall

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.adapters.MixAdapter
import com.mirivia.app720.app.features.category.OnCategoryClickListener
import com.mirivia.app720.app.features.sheet.SheetContentSheetsAdapter
import com.mirivia.app720.model.CategoryPair
import com.mirivia.app720.model.FavoritesData
import com.mirivia.app720.model.WallCardsData
import com.mirivia.app720.utils.ViewUtils
import com.mirivia.tribe_bnb.R
import shared.data.core.model.Category
import shared.data.core.model.Message

/**
 * The wall, top to bottom: the inside/outside toggle, favourites, wall cards, messages, then the
 * categories, one per grid column. A null section is hidden.
 */
class WallAdapter(
    val activity: AppActivity,
    val fragment: WallFragment,
    val categoryClickListener: OnCategoryClickListener
) : RecyclerView.Adapter<WallAdapter.ViewHolder>() {

    /**
     * Row types, in the same order as the sections that update lays out.
     */
    companion object {
        const val TYPE_INSIDE_OUTSIDE = 0
        const val TYPE_FAVORITES = 1
        const val TYPE_CARDS = 2
        const val TYPE_MESSAGE = 3
        const val TYPE_CATEGORY = 4
    }

    private var insideOutside: CategoryPair? = null
    private var favorites: FavoritesData? = null
    private var sheets: WallCardsData? = null
    private var messages: List<Message> = emptyList()
    private var categories: List<Category>? = null
    /**
     * The flattened rows, rebuilt by update from the five section fields above.
     */
    private var items: List<Any> = emptyList()

    fun getItems(): List<Any>? = items

    fun getCategories(): List<Category>? = categories

    fun setInsideOutside(pair: CategoryPair?) {
        insideOutside = pair
        update()
    }

    fun setFavorites(data: FavoritesData?) {
        favorites = data
        update()
    }

    fun setSheets(data: WallCardsData?) {
        sheets = data
        update()
    }

    fun setMessages(messages: List<Message>) {
        this.messages = messages
        update()
    }

    fun setCategories(categories: List<Category>, style: String?) {
        this.categories = categories
        update()
    }

    /**
     * Clears every section, so after update the wall has no rows at all.
     */
    fun reset() {
        insideOutside = null
        favorites = null
        sheets = null
        messages = emptyList()
        categories = null
        update()
    }

    private fun update() {
        // The order is toggle, favourites, cards, then each message and each category as its own
        // row. Example: a pair, no favourites, cards, two messages and three categories give 1 + 1
        // + 2 + 3 = 7 rows, and the first category sits at position 4.
        items = listOfNotNull(insideOutside, favorites, sheets) + messages + (categories ?: emptyList())
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Anything not matched above falls to TYPE_CATEGORY, which is how Category rows get their
     * type.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is CategoryPair -> TYPE_INSIDE_OUTSIDE
        is FavoritesData -> TYPE_FAVORITES
        is WallCardsData -> TYPE_CARDS
        is Message -> TYPE_MESSAGE
        else -> TYPE_CATEGORY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = when (viewType) {
            TYPE_INSIDE_OUTSIDE -> R.layout.row_wall_pair
            TYPE_FAVORITES, TYPE_CARDS -> R.layout.row_wall_list
            TYPE_MESSAGE -> R.layout.row_entry
            else -> R.layout.row_card
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Only layouts that contain recyclerViewList get a nested list; ?.run skips the others.
        // Nested scrolling is off so the inner list leaves scrolling to the outer wall.
        view.findViewById<RecyclerView>(R.id.recyclerViewList)?.run {
            isNestedScrollingEnabled = false
            // Favourites stack vertically in a MixAdapter. Any other row with a list scrolls
            // sideways through cards two-fifths of the screen wide, for example 1080 * 2 / 5 = 432
            // px.
            if (viewType == TYPE_FAVORITES) {
                layoutManager = LinearLayoutManager(activity)
                adapter = MixAdapter(activity, fragment)
            } else {
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                adapter = SheetContentSheetsAdapter(activity, activity.resources.displayMetrics.widthPixels * 2 / 5)
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is CategoryPair -> {
                bindToggle(view.findViewById(R.id.textViewInside), item.inside.name, fragment.isInsideMode(), true)
                bindToggle(view.findViewById(R.id.textViewOutside), item.outside.name, !fragment.isInsideMode(), false)
            }
            is FavoritesData -> {
                // Relies on onCreateViewHolder having installed a MixAdapter for this view type;
                // the cast for cards below relies on the same step.
                view.findViewById<TextView>(R.id.textViewTitle).setText(R.string.favorite)
                (view.findViewById<RecyclerView>(R.id.recyclerViewList).adapter as MixAdapter).setItems(item.items)
            }
            is WallCardsData -> {
                ViewUtils.setText(view.findViewById(R.id.textViewTitle), null)
                (view.findViewById<RecyclerView>(R.id.recyclerViewList).adapter as SheetContentSheetsAdapter).setItems(item.sheets, null)
            }
            is Message -> {
                val title = view.findViewById<TextView>(R.id.textViewTitle)
                title.text = item.title
                // Unread messages show in bold. The typeface is set in both cases because holders
                // are reused.
                title.setTypeface(null, if (item.isRead()) Typeface.NORMAL else Typeface.BOLD)
                ViewUtils.setText(view.findViewById(R.id.textViewSubtitle), item.message)
            }
            is Category -> {
                view.findViewById<TextView>(R.id.textViewTitle).text = item.name
                // Passes only the category id to the listener.
                view.setOnClickListener { categoryClickListener.onCategoryClick(item.id) }
            }
        }
    }

    // The side shown is filled with the theme colour; a tap on a side shows its categories.
    private fun bindToggle(view: TextView, name: String?, selected: Boolean, inside: Boolean) {
        view.text = name
        view.setBackgroundColor(if (selected) fragment.themeColor else Color.TRANSPARENT)
        view.setTextColor(if (selected) Color.WHITE else fragment.themeColor)
        view.setOnClickListener {
            // The mode lives in the fragment. Redrawing all rows rebinds both sides of the toggle,
            // so their colours swap.
            fragment.setInsideMode(inside)
            notifyDataSetChanged()
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

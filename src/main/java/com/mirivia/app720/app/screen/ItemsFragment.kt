/*
 * Builds a one-list screen whose content is chosen by a kind string in its arguments. newInstance
 * stores the kind, an optional id and the title, and every later step reads them back through the
 * kind and itemId getters. onViewCreated fills a MixAdapter from items, which turns the kind into
 * database rows or into formatted strings. Only the category kind gets an options menu, and
 * shouldPopBackStack tells the host to close the screen once the category or event it shows is
 * gone.
 */
package com.mirivia.app720.app.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.adapters.MixAdapter
import com.mirivia.app720.app.features.favorites.FavoriteToggle
import com.mirivia.app720.util.decoration.DividerDecoration
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R

/**
 * A list screen over the MixAdapter: a category's sub-categories and sheets, the about sheets,
 * or lines of text (game results, cart, survey, event).
 */
class ItemsFragment : Fragment(), TitledScreen {
    private val kind get() = arguments?.getString(ARG_KIND)
    /**
     * A missing id reads as an empty string, never null.
     */
    private val itemId get() = arguments?.getString(ARG_ID) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the category kind asks for a menu, so onCreateOptionsMenu runs only on category
        // screens.
        setHasOptionsMenu(kind == CATEGORY)
    }

    /** A category's screen has the favourite toggle. */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val activity = requireActivity() as AppActivity
        // The category is looked up by itemId each time the menu is built.
        FavoriteToggle.addTo(menu, inflater, activity, null, activity.database.categoryDao.findById(itemId))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply { layoutManager = LinearLayoutManager(context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppActivity
        val adapter = MixAdapter(activity, this)
        // Items are read once, when the view is created.
        adapter.setItems(items(activity))
        (view as RecyclerView).adapter = adapter
        view.addItemDecoration(DividerDecoration(adapter))
    }

    private fun items(activity: AppActivity): List<Any> {
        val database = activity.database
        return when (kind) {
            // Sub-categories come first, ordered by position, followed by every sheet linked to
            // the category through its categories list. The two results are joined into one list.
            CATEGORY -> database.categoryDao.queryAllowed().equalTo("parentId", itemId).sort("position").findAll() +
                database.realm.where(Sheet::class.java).equalTo("categories.categoryId", itemId).findAll()
            ABOUT -> database.sheetDao.sheetsAbout().findAll()
            GAMES -> database.sheetDao.games().findAll().map {
                // A finished game shows its title and score; any other game shows only its title,
                // through a second string.
                if (it.isFinished) getString(R.string.game_result, it.title, it.score) else getString(R.string.game_to_play, it.title)
            }
            CART -> database.cartDao.items().findAll().map {
                // A cart line falls back to the item's id when no sheet has that id.
                getString(R.string.cart_item, it.quantity, database.sheetDao.findById(it.id)?.title ?: it.id)
            }
            SURVEY -> database.surveyDao.questions().findAll().map { it.question }
            EVENT -> database.eventDao.queryById(itemId).findFirst()?.let {
                // An event with no end date shows its start date twice. A missing event gives an
                // empty list.
                listOf(getString(R.string.event_dates, activity.dateFormatLong.format(it.dateStart), activity.dateFormatLong.format(it.dateEnd ?: it.dateStart)))
            } ?: emptyList()
            else -> emptyList()
        }
    }

    override fun title() = arguments?.getString(ARG_TITLE) ?: ""

    /** A category or event removed by an update closes its screen. */
    override fun shouldPopBackStack(): Boolean {
        val database = (requireActivity() as AppActivity).database
        // && binds tighter than ||, so this reads as (category and gone) or (event and gone).
        // Other kinds never close.
        return kind == CATEGORY && database.categoryDao.findById(itemId) == null ||
            kind == EVENT && database.eventDao.queryById(itemId).findFirst() == null
    }

    companion object {
        const val CATEGORY = "category"
        const val ABOUT = "about"
        const val GAMES = "games"
        const val CART = "cart"
        const val SURVEY = "survey"
        const val EVENT = "event"
        private const val ARG_KIND = "kind"
        private const val ARG_ID = "id"
        private const val ARG_TITLE = "title"

        fun newInstance(kind: String, title: String?, id: String? = null) = ItemsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_KIND, kind)
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
            }
        }
    }
}

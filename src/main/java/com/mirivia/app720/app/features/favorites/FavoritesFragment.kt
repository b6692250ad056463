/*
 * Shows the current user's favourite sheets (with an optional row) and categories in a list that
 * can be reordered by drag, or an empty placeholder when there are none. On each resume it starts
 * an async query of favorited wall items. Each result or change of that query re-runs the query
 * for the user's favourites. That query's listener rebuilds the adapter's items and toggles the
 * list and the placeholder. Drags are wired through TouchHelperCallback to the adapter, and
 * storeMove saves a new order. onStop removes every listener, and the activity field set in
 * onCreate must exist before anything else runs.
 */
package com.mirivia.app720.app.features.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import androidx.core.view.ViewCompat

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.adapters.MixAdapter
import com.mirivia.app720.util.decoration.DividerDecoration
import com.mirivia.tribe_bnb.R

import shared.data.core.model.Favorite
import data.storage.local.models.FavoriteSheet
import data.storage.local.models.WallItem

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import java.util.Collections

class FavoritesFragment: Fragment() {

    /**
     * Favorited wall items, used only so that their changes can restart the favourites query.
     */
    private var favoriteListings: RealmResults<WallItem>? = null
    /**
     * The user's favourites, kept so that their listener can be removed and storeMove can read
     * their current order.
     */
    private var favoriteItems: RealmResults<Favorite>? = null
    /**
     * Set in onCreate. Inside this class it hides Fragment's own activity property, and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var activity: AppActivity

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_favorites, container, false) as ViewGroup
    }

    override fun onResume() {
        super.onResume()

        // Subscribes again on every resume, because onStop dropped the listeners.
        observeFavoriteListings()

        // The toolbar title is set only when this fragment stands alone. When it is nested in
        // another fragment, the toolbar is left as it is.
        if (parentFragment == null) {
            val textViewToolbarTitle = activity.findViewById<TextView>(R.id.textViewToolbarTitle)
            textViewToolbarTitle.text = activity.getString(R.string.favorite)
        }

    }

    override fun onStop() {
        // Both queries are silenced so that no callback touches the view while the fragment is
        // stopped.
        favoriteListings?.removeAllChangeListeners()
        favoriteItems?.removeAllChangeListeners()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = MixAdapter(activity = activity, fragment = this, wallItemDelegate = null)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerDecoration(adapter))
        val touchHelperCallback = TouchHelperCallback(adapter)
        val itemTouchHelper = ItemTouchHelper(touchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // When nested, the list stops taking part in nested scrolling, so the parent does the
        // scrolling.
        if (parentFragment != null) ViewCompat.setNestedScrollingEnabled(recyclerView, false)
    }

    fun observeFavoriteItems() {
        // Drops the previous query's listener before replacing it, so two queries never feed the
        // adapter.
        favoriteItems?.removeAllChangeListeners()

        val data = activity.getRepositories().getFavoritesRepository()
        favoriteItems = data.queryForUser(activity.getPreferences().getUserId()).findAllAsync().also {
            it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Favorite>> {
                override fun onChange(favorites: RealmResults<Favorite>, changeSet: OrderedCollectionChangeSet) {
                    if (changeSet.state == OrderedCollectionChangeSet.State.UPDATE &&
                        changeSet.deletions.size == 1 && changeSet.changes.size == 1 && changeSet.insertions.size == 1 &&
                        changeSet.deletions.lastIndex == changeSet.changes.lastIndex &&
                        changeSet.deletions.lastIndex != changeSet.insertions.lastIndex) return

                    val items: ArrayList<Any> = arrayListOf()
                    for (favorite in favorites) {
                        // Favourites of other types, or whose sheet or category is null, are
                        // skipped. As a result, adapter positions can differ from indexes in
                        // favoriteItems.
                        when (favorite.type) {
                            Favorite.TYPE_SHEET -> {
                                // The row is found by id among the sheet's rows and copied out of
                                // Realm. It stays null when rowId is null or no row matches.
                                favorite.sheet?.let { sheet ->
                                    val favoriteSheet = FavoriteSheet(
                                        sheet = sheet,
                                        row = favorite.rowId?.let { rowId ->
                                            sheet.rows.find { it.id == rowId }?.let {
                                                sheet.realm.copyFromRealm(it)
                                            }
                                        }
                                    )
                                    items.add(favoriteSheet)
                                }
                            }
                            Favorite.TYPE_CATEGORY -> {
                                favorite.category?.let { category -> items.add(category) }
                            }
                        }
                    }

                    // requireView throws IllegalStateException if the fragment has no view when
                    // this fires.
                    val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    (recyclerView.adapter as MixAdapter).setItems(items)
                    if (items.isEmpty()) {
                        recyclerView.visibility = View.GONE
                        val linearLayoutEmptyContent = requireView().findViewById<LinearLayout>(R.id.linearlayoutEmptyContent)
                        linearLayoutEmptyContent.visibility = View.VISIBLE
                    }
                    else {
                        val linearLayoutEmptyContent = requireView().findViewById<LinearLayout>(R.id.linearlayoutEmptyContent)
                        linearLayoutEmptyContent.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /** A drag's move, stored as the positions of the favourites in the order the list now shows. */
    fun storeMove(fromPosition: Int, toPosition: Int) {
        // Uses the same filter as the list builder, so indexes match adapter positions. For
        // example, with favourites [sheet A, category with null category, sheet B], shown is [A,
        // B].
        val shown = favoriteItems?.filter {
            it.type == Favorite.TYPE_SHEET && it.sheet != null || it.type == Favorite.TYPE_CATEGORY && it.category != null
        }?.toMutableList() ?: return
        // Exchanges only the two entries. Moving 0 to 2 on [A, B, C] gives [C, B, A].
        Collections.swap(shown, fromPosition, toPosition)
        activity.getRepositories().getFavoritesRepository().reorder(shown)
    }

    fun observeFavoriteListings() {
        favoriteListings?.removeAllChangeListeners()
        favoriteItems?.removeAllChangeListeners()

        val data = activity.getRepositories().getWallItemsRepository()
        favoriteListings = data.queryFavorited().findAllAsync().also {
            it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<WallItem>> {
                override fun onChange(results: RealmResults<WallItem>, changeSet: OrderedCollectionChangeSet) {
                    // Any result of the wall-item query, including the first one, re-runs the
                    // whole favourites query instead of applying the change set.
                    observeFavoriteItems()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity is not an AppActivity.
        activity = getActivity() as AppActivity
    }

    companion object {

        val tag: String = "FavoritesFragment"
    }
}

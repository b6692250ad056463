/*
 * Drives a home wall screen with two lists: a grid of wall content (inside/outside category pair,
 * favorites, wall cards, messages and the child categories of the active side) and a horizontal
 * focus carousel that scrolls itself while the user is idle. reloadWall starts an async Realm
 * query on wall configs, and each change on it resets the wall adapter and re-runs the load and
 * bind methods, each of which swaps its own Realm listener into the adapter. The fragment keeps
 * every live RealmResults or RealmObject in a field so each loader can remove the old listener
 * before replacing it, and onStop removes them all. insideMode decides which side's child
 * categories reach the grid; listeners for the hidden side still run but skip the update. View
 * lookups go through findCachedView, whose cache must be cleared when the view is destroyed.
 */
package com.mirivia.app720.app.features.wall

import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.category.OnCategoryClickListener
import com.mirivia.app720.helper.ShadowHelper
import com.mirivia.app720.helper.SlowdownRecyclerView
import com.mirivia.app720.model.CategoryPair
import com.mirivia.app720.model.FavoritesData
import com.mirivia.app720.model.WallCardsData
import com.mirivia.app720.util.ColorUtils
import com.mirivia.tribe_bnb.R
import com.google.android.material.appbar.AppBarLayout
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import shared.data.core.model.Category
import shared.data.core.model.Favorite
import data.storage.local.models.FavoriteSheet
import shared.data.core.model.Message
import com.mirivia.db.entities.Sheet
import com.mirivia.db.entities.SheetKind
import shared.data.core.model.WallConfig
import shared.data.core.util.filterSheets
import shared.data.core.util.isDisplayable
import shared.data.core.util.toModelList
import java.util.Calendar
import java.util.HashMap

/**
 * Also receives category taps from WallAdapter, since it passes itself as the adapter's click
 * listener.
 */
class WallFragment : Fragment(), OnCategoryClickListener {
    /**
     * Set in onCreate by casting the host activity, so the fragment only works inside an
     * AppActivity; every data query goes through its dataManager().
     */
    private lateinit var activity: AppActivity
    /**
     * Last vertical offset reported by the app bar listener added in onViewCreated; it is 0 while
     * the bar is fully expanded.
     */
    var appBarOffset = 0
    /**
     * True when the grid shows the inside category's children and false for the outside one. Only
     * setInsideMode changes it, and loadInsideOutside calls that when the current side becomes
     * missing or inactive.
     */
    private var insideMode = true
    /**
     * Direction of the carousel auto-scroll. It flips only when the snapped item is the first or
     * the last one, so the carousel moves back and forth.
     */
    private var scrollingForward = true
    /**
     * Children of the inside category, filled by showInsideCategory; setInsideMode reads it again
     * to fill the grid at once when switching sides.
     */
    private var insideResults: RealmResults<Category>? = null
    private var insideCategory: Category? = null
    private var outsideResults: RealmResults<Category>? = null
    private var outsideCategory: Category? = null
    /**
     * Wall card sheets filtered in loadFocusSheets; despite the similar name this is not the
     * carousel query, which is focusSheetsResult.
     */
    private var sheetsResult: RealmResults<Sheet>? = null
    private var focusSheetsResult: RealmResults<Sheet>? = null
    private var insideOutsideResult: RealmResults<Category>? = null
    private var wallResult: RealmResults<WallConfig>? = null
    private var favoritesResult: RealmResults<Favorite>? = null

    /**
     * Number of messages whose isRead() is false, recomputed on each change of the messages query.
     */
    var unreadCount = 0
    private var messagesResult: RealmResults<Message>? = null

    /**
     * Computed once in onCreate from the app config and used in onViewCreated to tint the
     * notification button, so onCreate must run first.
     */
    var themeColor: Int = 0
        private set

    /**
     * Ids of the first and, only when exactly two exist, second inside/outside categories.
     * loadInsideOutside compares them with fresh query results to decide whether the category
     * feeds must be rebound.
     */
    var insideCategoryId: String? = null
    var outsideCategoryId: String? = null
    /**
     * Lazily created by findCachedView and emptied in onDestroyView; it maps view ids to views of
     * the current layout only.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Carries the auto-scroll runnable chain. Its pending posts are removed in onStop,
     * onDestroyView and onDestroy.
     */
    private val handler = Handler()
    /**
     * Time of the last carousel scroll; the auto-scroll only moves when this is more than 3000 ms
     * in the past.
     */
    val lastInteraction: Calendar = Calendar.getInstance()
    /**
     * Attached to the focus carousel in onViewCreated. The auto-scroll asks it for the snapped
     * view to find the current position.
     */
    val snapHelper = LinearSnapHelper()

    fun isInsideMode(): Boolean = insideMode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_wall, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Must run before onViewCreated, which reads themeColor for the button tint.
        themeColor = ColorUtils.getThemeColor(activity.getAppConfig())

        val shadowColor = Color.parseColor("#64000000")

        // The blended color is not used
        ShadowHelper.blend(themeColor, shadowColor, 0.5f)

        // Synchronous query, so both ids are known before reloadWall first binds the category
        // feeds in onStart.
        val categories = activity.dataManager().categories().whereInsideOutside().findAll()
        insideCategoryId = categories.firstOrNull()?.getId()
        // A second category counts as outside only when the query returns exactly two; with one or
        // three or more results outsideCategoryId stays null.
        outsideCategoryId = if (categories.size == 2) categories[1]!!.getId() else null
    }

    /**
     * Expands the app bar with animation, then rebuilds every Realm listener and starts one
     * auto-scroll chain; onStop undoes each of these.
     */
    override fun onStart() {
        super.onStart()

        (findCachedView(R.id.appBarLayoutHome) as AppBarLayout).setExpanded(true, true)

        reloadWall()
        // Each onStart starts a new chain, and the removal in onStop keeps only one chain running
        // at a time.
        scheduleAutoScroll()
    }

    /**
     * Removes every Realm listener so no callback touches the grid while the fragment is stopped;
     * reloadWall adds them again on the next onStart.
     */
    override fun onStop() {
        super.onStop()
        wallResult?.removeAllChangeListeners()
        focusSheetsResult?.removeAllChangeListeners()
        messagesResult?.removeAllChangeListeners()
        insideCategory?.removeAllChangeListeners()
        outsideCategory?.removeAllChangeListeners()
        insideOutsideResult?.removeAllChangeListeners()
        insideResults?.removeAllChangeListeners()
        outsideResults?.removeAllChangeListeners()
        sheetsResult?.removeAllChangeListeners()
        favoritesResult?.removeAllChangeListeners()

        // Clears the pending auto-scroll runnable. Every call to onStart starts a new chain, so without
        // this the chains would stack up.
        handler.removeCallbacksAndMessages(null)

        ((findCachedView(R.id.recyclerViewWall) as RecyclerView?)?.adapter as? WallAdapter)?.reset()
        // Nullable casts here because the view may already be gone; the bar collapses without
        // animation so the next onStart's animated expand starts from the collapsed state.
        val layout = findCachedView(R.id.appBarLayoutHome) as AppBarLayout?
        layout?.setExpanded(false, false)
    }

    /**
     * Wires the wall grid (adapter, span lookup, spacing) and the focus carousel (adapter,
     * spacing, snapping, idle tracking). The Realm data arrives later through the listeners added
     * in onStart.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(R.id.appBarLayoutHome) as AppBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            appBarOffset = verticalOffset
        })

        // Recolors the button's existing GradientDrawable with the theme color; this assumes the
        // button's background is a GradientDrawable, or the cast fails.
        val background = (findCachedView(R.id.buttonNotificationMessage) as Button).background as GradientDrawable
        background.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)

        // Wall

        val wallAdapter = WallAdapter(activity, this, this)
        (findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter = wallAdapter

        val isTabletSize = activity.resources.getBoolean(R.bool.isTablet)

        // Grid column count: 4 on tablets, 2 on phones. It is shared by the span lookup and the
        // spacing decoration, which both assume it.
        val spanCount = if (isTabletSize) 4 else 2

        val recyclerView = findCachedView(R.id.recyclerViewWall) as RecyclerView

        val layoutManager = GridLayoutManager(activity, spanCount)

        // Category items take one column and every other item takes the full row; see
        // WallSpanSizeLookup.
        val wallSpanSizeLookup = WallSpanSizeLookup(wallAdapter, spanCount)

        layoutManager.setSpanSizeLookup(wallSpanSizeLookup)

        recyclerView.layoutManager = layoutManager

        // Pixel sizes: a is the gap between two cards, split into a/2 on each facing side, and b
        // is the margin at the grid's outer edges.
        val spaceBetweenCard = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
        val spaceAtBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

        (findCachedView(R.id.recyclerViewWall) as RecyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val a: Int = spaceBetweenCard
            private val b: Int = spaceAtBorder

            // Spacing is only set for Category items; full-width items keep the zero offsets set
            // by super.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)

                val position = parent.getChildAdapterPosition(view)

                if (position != RecyclerView.NO_POSITION) {
                    // Looked up by adapter position, so getItems() must match what the adapter
                    // currently shows.
                    val item = wallAdapter.getItems()!![position]

                    if (item is Category) {
                        // Index of the first Category, used as the count of items above the
                        // category grid. Example: with items [pair, favorites, cards, cat, cat,
                        // cat, cat, cat], headerCount is 3.
                        val headerCount = wallAdapter.getItems()!!.indexOfFirst { it is Category }.takeIf { it != -1 } ?: 0
                        val itemAdapter = parent.adapter as WallAdapter
                        // Position just past the last category, assuming the categories follow the
                        // header items directly; with the example above and 5 categories,
                        // itemCount is 8.
                        val itemCount = (itemAdapter.getCategories()?.size ?: 0) + headerCount

                        // Horizontal spacing
                        when ((position - headerCount) % spanCount) {
                            // First column: outer margin on the left. With spanCount 2 and
                            // headerCount 3, positions 3, 5 and 7 land here.
                            0 -> {
                                outRect.left = b
                                outRect.right = a / 2
                            }
                            // Last column: outer margin on the right; positions 4 and 6 in the
                            // same example. With spanCount 2 the else branch is never reached.
                            spanCount - 1 -> {
                                outRect.left = a / 2
                                outRect.right = b
                            }
                            else -> {
                                outRect.left = a / 2
                                outRect.right = a / 2
                            }
                        }

                        // Vertical spacing
                        outRect.top = if (position < headerCount + spanCount) b else a / 2

                        // Position inside the category grid, so row numbers start at 0 for the
                        // first category.
                        val relativePosition = position - headerCount

                        // A bigger bottom margin (1.5 times b) only for items in the last grid
                        // row. Example: itemCount 8, headerCount 3, spanCount 2: the last row is
                        // (8-3-1)/2 = 2; position 7 has relative 4 and row 2, so it gets it, while
                        // position 6 has row 1 and gets a/2.
                        outRect.bottom = if (position >= itemCount - spanCount &&
                                relativePosition / spanCount == (itemCount - headerCount - 1) / spanCount) {
                            (b.toDouble() * 1.5).toInt()
                        } else {
                            a / 2
                        }
                    }
                }
            }
        })

        // Focus

        val spaceBetweenFocus = activity.resources.getDimension(R.dimen.focus_space_between).toInt()
        // Uses the full display width for the carousel sizing below.
        val screenSize = Point().apply { activity.windowManager.defaultDisplay.getSize(this) }
        // On tablets the side margin makes each focus item three quarters of the screen wide.
        // Example: width 1200 gives (1200 - 900)/2 = 150 per side and an item width of 900.
        val spaceAtBorderFocus = if (isTabletSize)
            ((screenSize.x - 3 * screenSize.x / 4)) / 2
        else activity.resources.getDimension(R.dimen.focus_space_border).toInt()
        // Each focus item fills the width between the two border margins, so one item is centered
        // with the neighbours peeking in.
        val focusItemWidth = screenSize.x - 2 * spaceAtBorderFocus

        (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).adapter = FocusAdapter(activity, focusItemWidth)
        (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).addItemDecoration(FocusItemDecoration(spaceAtBorderFocus, spaceBetweenFocus))
        // Makes the carousel settle on one item after a fling; the auto-scroll relies on this to
        // read the current item.
        snapHelper.attachToRecyclerView(findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView?)

        // Listeners

        (findCachedView(R.id.buttonNotificationMessage) as Button).setOnClickListener(NotificationClickListener(this))
        (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Called for any scroll of the carousel, including the smooth scrolls started by the
            // auto-scroll, so each one resets the idle clock.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                lastInteraction.timeInMillis = Calendar.getInstance().timeInMillis
            }
        })
    }

    /**
     * Changes which side's child categories the grid shows. The change takes effect at once only
     * when that side's results are already loaded and valid; otherwise the grid keeps its content
     * until the side's listener fires.
     */
    fun setInsideMode(inside: Boolean) {
        if (inside) {
            insideMode = true
            // Re-reads the cached children, because showInsideCategory's listener skips updates
            // while the other side is active.
            insideResults?.takeIf { it.isLoaded() && it.isValid() }?.let {
                val wallAdapter = (findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter
                wallAdapter.setCategories(it.toModelList(), activity.getAppConfig().getCategoryStyle())
            }
        } else {
            insideMode = false
            outsideResults?.takeIf { it.isLoaded() && it.isValid() }?.let {
                val wallAdapter = (findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter
                wallAdapter.setCategories(it.toModelList(), activity.getAppConfig().getCategoryStyle())
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Clears the handler before the views go away, because the auto-scroll runnable looks views up
     * through findCachedView.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Rebuilds the whole wall. All old listeners are removed first so no earlier query keeps
     * writing into the adapter, then one async wall config query drives the rest.
     */
    fun reloadWall() {
        wallResult?.removeAllChangeListeners()
        focusSheetsResult?.removeAllChangeListeners()
        messagesResult?.removeAllChangeListeners()
        favoritesResult?.removeAllChangeListeners()
        insideCategory?.removeAllChangeListeners()
        outsideCategory?.removeAllChangeListeners()
        insideResults?.removeAllChangeListeners()
        outsideResults?.removeAllChangeListeners()
        sheetsResult?.removeAllChangeListeners()
        insideOutsideResult?.removeAllChangeListeners()

        // Realm calls the listener of an async query once it finishes loading and again after each
        // change, so the whole wall reloads with every change to the wall configs.
        wallResult = activity.dataManager().wallConfigs().all().findAllAsync().apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<WallConfig>> { _, _ ->
                ((findCachedView(R.id.recyclerViewWall) as RecyclerView?)?.adapter as? WallAdapter)?.reset()
                // Reset comes first so the loaders below fill an empty adapter. The favorites and
                // sheets listeners are removed here because the loaders for them run only when
                // their feature is enabled.
                favoritesResult?.removeAllChangeListeners()
                sheetsResult?.removeAllChangeListeners()
                // Always runs. Favorites, wall cards and messages depend on app config flags,
                // while the carousel always loads.
                loadInsideOutside()

                if (activity.getAppConfig().isFavoritesEnabled()) loadFavorites()
                if (activity.getAppConfig().isFocusSheetsEnabled()) loadFocusSheets()

                loadFocus()

                if (activity.getAppConfig().isMessagesEnabled()) loadMessages()

                // Binds both category feeds with the ids known so far; loadInsideOutside rebinds
                // them if its query later reports other ids.
                bindInsideCategory()
                bindOutsideCategory()
            })
        }
    }

    /**
     * Passes the wall card sheets to the adapter, or null when the filter keeps none, so the
     * adapter can leave the card section out.
     */
    private fun loadFocusSheets() {
        sheetsResult?.removeAllChangeListeners()

        // Async query on sheets of kind WALL_CARD; the listener fires on load and on each change.
        sheetsResult = activity.dataManager().sheets().whereKind(SheetKind.WALL_CARD.value).findAllAsync().apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Sheet>> { sheets, _ ->
                val wallSheets = sheets.toModelList().filterSheets(Category.defaultFilter(), true, null)

                ((findCachedView(R.id.recyclerViewWall) as RecyclerView?)?.adapter as? WallAdapter)?.setSheets(
                        if (wallSheets.isNotEmpty()) WallCardsData(wallSheets) else null
                )
            })
        }
    }

    /**
     * Tracks the inside/outside categories: it moves the grid away from a side that became missing
     * or inactive, gives the adapter the pair only when both sides are active, and rebinds the
     * feeds when the ids change.
     */
    fun loadInsideOutside() {
        insideOutsideResult?.removeAllChangeListeners()

        insideOutsideResult = activity.dataManager().categories().whereInsideOutside().findAllAsync().apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Category>> { categories, _ ->
                val inside = categories.firstOrNull()
                // As in onCreate, an outside category exists only when exactly two categories are
                // returned.
                val outside = if (categories.size == 2) categories[1] else null

                // Example: in outside mode the outside category turns inactive while inside is
                // active, so the grid switches to inside. If neither side is active the mode stays
                // as it is.
                if (!insideMode && (outside == null || !outside.isActive()) && inside?.isActive() == true)
                    setInsideMode(true)
                // The mirror case of the check above. Both checks can't fire in one call, because
                // the first one leaves insideMode true only when the inside category is active.
                if (insideMode && (inside == null || !inside.isActive()) && outside?.isActive() == true)
                    setInsideMode(false)

                ((findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter)
                        .setInsideOutside(
                                if (inside != null && inside.isActive() && outside != null && outside.isActive()) CategoryPair(inside, outside) else null
                        )

                // Rebinds only when an id changed, so a change to other fields doesn't restart the
                // category listeners.
                if (insideCategoryId != inside?.getId() || outsideCategoryId != outside?.getId()) {
                    insideCategoryId = inside?.getId()
                    outsideCategoryId = outside?.getId()
                    refreshCategoryFeeds()
                }
            })
        }
    }

    /**
     * Fills the focus carousel from the focus sheets and hides the carousel when there is nothing
     * to show.
     */
    fun loadFocus() {
        focusSheetsResult?.removeAllChangeListeners()

        focusSheetsResult = activity.dataManager().sheets().whereFocus().findAllAsync().apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Sheet>> { sheets, _ ->
                val items = mutableListOf<Any>()

                // When the app config has a non-blank image URL, a String item is put first, so
                // the carousel shows it ahead of the sheets.
                if (!activity.getAppConfig().getImageUrl().isBlank()) {
                    items.add("Image de l'app")
                }

                // Sheets are added after that String item, in the query's order.
                items.addAll(sheets.toModelList())

                ((findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView?)?.adapter as? FocusAdapter)?.setItems(items)
                (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
            })
        }
    }

    /**
     * Builds a mixed list of FavoriteSheet and Category items for the favorites card; favorites of
     * other types are skipped.
     */
    fun loadFavorites() {
        favoritesResult?.removeAllChangeListeners()

        // Only favorites whose app id matches the current app config are queried.
        favoritesResult = activity.dataManager().favorites().forApp(activity.getAppConfig().getId()).findAllAsync().apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Favorite>> { realmFavorites, _ ->
                val result = mutableListOf<Any>()

                realmFavorites.forEach {
                    when (it.getType()) {
                        // A sheet favorite whose sheet is null adds nothing.
                        Favorite.TYPE_SHEET -> {
                            // With a row id, the matching row is found among the sheet's rows and
                            // copied out of Realm; with no row id or no match, item is null and
                            // the whole sheet is the favorite.
                            it.getSheet()?.let { sheet ->
                                val item = it.getRowId()?.let { id -> sheet.getRows().find { item -> item.getId() == id } }?.let { item -> sheet.getRealm().copyFromRealm(item) }

                                result.add(FavoriteSheet(sheet, item))
                            }
                        }
                        // Same rule for category favorites: a null category adds nothing.
                        Favorite.TYPE_CATEGORY -> {
                            it.getCategory()?.let { category ->
                                result.add(category)
                            }
                        }
                    }
                }

                ((findCachedView(R.id.recyclerViewWall) as RecyclerView?)?.adapter as? WallAdapter)?.setFavorites(
                        if (result.isEmpty()) null else FavoritesData(result)
                )
            })
        }
    }

    /**
     * Counts unread messages for the notification button and hands the message list to the wall
     * adapter.
     */
    fun loadMessages() {
        messagesResult?.removeAllChangeListeners()

        // Listens to all messages, not only unread ones; the unread filter runs in memory below.
        messagesResult = activity.dataManager().messages().all().findAllAsync().apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Message>> { realmMessages, _ ->
                val messages = realmMessages.toModelList()

                unreadCount = messages.filter { !it.isRead() }.size

                // Read again on each change, so a config change takes effect on the next messages
                // update.
                val messageEnabled = activity.getAppConfig().isMessagesEnabled()

                // The button shows only when messages are enabled and at least one is unread; its
                // text uses the plural resource with unreadCount as both the quantity and the
                // format argument.
                if (unreadCount > 0 && messageEnabled) {
                    (findCachedView(R.id.buttonNotificationMessage) as Button).text = activity.resources.getQuantityString(R.plurals.message_notification_text, unreadCount, unreadCount)
                    (findCachedView(R.id.buttonNotificationMessage) as Button).visibility = View.VISIBLE
                } else {
                    (findCachedView(R.id.buttonNotificationMessage) as Button).visibility = View.GONE
                }

                ((findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter).setMessages(
                        if (messageEnabled) messages else emptyList()
                )
            })
        }
    }

    /**
     * Rebinds both sides with the current ids; only loadInsideOutside calls it, and only after an
     * id changed.
     */
    fun refreshCategoryFeeds() {
        bindInsideCategory()
        bindOutsideCategory()
    }

    /**
     * Watches the inside category object and, while it is enabled and displayable, feeds its
     * children into the grid. Otherwise it stops the children listener and empties the grid if the
     * inside side is shown.
     */
    fun bindInsideCategory() {
        // Old listeners are removed before the fields are replaced, so only one object listener
        // and one children listener exist per side.
        insideCategory?.removeAllChangeListeners()
        insideResults?.removeAllChangeListeners()

        // A null id means there is no inside category: the old listeners are gone and nothing new
        // is bound.
        insideCategoryId?.let {
            // The object from findFirstAsync starts unloaded; the listener below runs once it
            // loads and after each change.
            insideCategory = activity.dataManager().categories().whereId(it).findFirstAsync()

            // The object from findFirstAsync() is assumed non-null. The previous object and its child results
            // are handled above before they are replaced.
            insideCategory!!.addChangeListener(RealmObjectChangeListener<Category> { category, _ ->
                if (category.isEnabled() && category.isDisplayable())
                    showInsideCategory(category)
                else {
                    // Stops the children listener so a disabled category can't put its children
                    // back into the grid.
                    insideResults?.removeAllChangeListeners()

                    // Only empties the grid when the inside side is on screen, so disabling the
                    // inside category doesn't clear the outside list.
                    if (insideMode) {
                        ((findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter).setCategories(
                                emptyList(),
                                activity.getAppConfig().getCategoryStyle()
                        )
                    }
                }
            })
        }
    }

    /**
     * Mirror of bindInsideCategory for the outside category; it empties the grid only in outside
     * mode.
     */
    fun bindOutsideCategory() {
        outsideCategory?.removeAllChangeListeners()
        outsideResults?.removeAllChangeListeners()

        outsideCategoryId?.let {
            outsideCategory = activity.dataManager().categories().whereId(it).findFirstAsync()

            // Same lifecycle as the inside object: the listener runs when the async object loads
            // and after each change.
            outsideCategory!!.addChangeListener(RealmObjectChangeListener<Category> { category, _ ->
                if (category.isEnabled() && category.isDisplayable())
                    showOutsideCategory(category)
                else {
                    outsideResults?.removeAllChangeListeners()

                    if (!insideMode) {
                        ((findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter).setCategories(
                                emptyList(),
                                activity.getAppConfig().getCategoryStyle()
                        )
                    }
                }
            })
        }
    }

    /**
     * Replaces the inside children query; its listener updates the grid only while the inside side
     * is shown, and setInsideMode reads insideResults again when switching back.
     */
    fun showInsideCategory(category: Category) {
        insideResults?.removeAllChangeListeners()

        // childrenOf gives the children of this category; the previous result's listener was
        // removed first, so only the newest query feeds the grid.
        insideResults = activity.dataManager().categories().childrenOf(category).apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Category>> { categories, _ ->
                if (insideMode) {
                    ((findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter).setCategories(
                            categories.toModelList(),
                            activity.getAppConfig().getCategoryStyle()
                    )
                }
            })
        }
    }

    /**
     * Mirror of showInsideCategory; updates pass through only in outside mode.
     */
    fun showOutsideCategory(category: Category) {
        outsideResults?.removeAllChangeListeners()

        outsideResults = activity.dataManager().categories().childrenOf(category).apply {
            addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Category>> { categories, _ ->
                if (!insideMode) {
                    ((findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter).setCategories(
                            categories.toModelList(),
                            activity.getAppConfig().getCategoryStyle()
                    )
                }
            })
        }
    }

    /**
     * Gives one column to each Category and the full row to every other item, so headers, cards
     * and messages span the grid.
     */
    internal class WallSpanSizeLookup(private val adapter: WallAdapter, private val spanCount: Int) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Reads the adapter's current items by position; if getItems() returns null, the
            // non-null assertion throws.
            return if (adapter.getItems()!![position] is Category)
                1
            else
                spanCount
        }
    }

    /**
     * Handles a tap on the unread messages button: it collapses the app bar, scrolls the grid to
     * the first unread message, then marks all messages as read.
     */
    internal class NotificationClickListener(private var fragment: WallFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            (fragment.findCachedView(R.id.appBarLayoutHome) as AppBarLayout).setExpanded(false, true)

            val adapter = (fragment.findCachedView(R.id.recyclerViewWall) as RecyclerView).adapter as WallAdapter

            // -1 when no unread Message is in the adapter, for example when messages are disabled
            // and the adapter got an empty list.
            val index = adapter.getItems()?.indexOfFirst { it is Message && !it.isRead() } ?: -1

            if (index != -1) {
                // Scroll to the messages card for the first unread message

                val smoothScroller = WallSmoothScroller(
                        (fragment.findCachedView(R.id.recyclerViewWall) as RecyclerView).context,
                        this
                )

                // Targets the adapter position of the first unread message found above.
                smoothScroller.setTargetPosition(index)

                ((fragment.findCachedView(R.id.recyclerViewWall) as RecyclerView).layoutManager as LinearLayoutManager).startSmoothScroll(smoothScroller)
            }

            // Runs even when no unread message was found; the messages listener then recounts,
            // which drops unreadCount to 0 and hides the button.
            fragment.activity.dataManager().messages().markAllAsRead()
        }
    }

    /**
     * Horizontal spacing for the carousel: border margin outside the first and last items and half
     * the gap on the sides that face each other.
     */
    internal class FocusItemDecoration(private val spaceAtBorder: Int, private val spaceBetween: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            val position = parent.getChildAdapterPosition(view)

            if (position != RecyclerView.NO_POSITION) {
                // Read from the adapter on each call, so the last-item case follows the current
                // item count.
                val itemCount = parent.adapter!!.itemCount

                // The branches are checked in order. With a single item, position 0 matches first,
                // so it gets the border margin on the left and half the gap on the right.
                when (position) {
                    0 -> {
                        outRect.left = spaceAtBorder
                        outRect.right = spaceBetween / 2
                    }
                    itemCount - 1 -> {
                        outRect.left = spaceBetween / 2
                        outRect.right = spaceAtBorder
                    }
                    else -> {
                        outRect.left = spaceBetween / 2
                        outRect.right = spaceBetween / 2
                    }
                }
            }
        }
    }

    /**
     * Called by WallAdapter on a category tap; navigation goes through AppNavigator with the host
     * activity.
     */
    override fun onCategoryClick(categoryId: String) {
        AppNavigator.openCategory(activity, categoryId)
    }

    /**
     * Smooth-scrolls the grid to the top when it has items, and expands the app bar only if the
     * first item is already fully visible.
     */
    fun scrollWallToTop() {
        val recyclerView = findCachedView(R.id.recyclerViewWall) as RecyclerView?
        val adapter = recyclerView?.adapter
        // 0 when the view or its adapter is missing, so nothing happens before the view exists or
        // after it is destroyed.
        val itemCount = if (recyclerView != null && adapter != null) adapter.itemCount else 0

        if (itemCount > 0) {
            val wallAdapter = (findCachedView(R.id.recyclerViewWall) as RecyclerView?)?.adapter as? WallAdapter

            if ((wallAdapter?.getItems()?.size ?: 0) > 0) {
                (findCachedView(R.id.recyclerViewWall) as RecyclerView).smoothScrollToPosition(0)

                val layoutManager = (findCachedView(R.id.recyclerViewWall) as RecyclerView).layoutManager as LinearLayoutManager

                // Checked right after the scroll starts, so the check sees the position from
                // before the scroll. From further down, the bar stays collapsed and a second call
                // expands it.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                    (findCachedView(R.id.appBarLayoutHome) as AppBarLayout).setExpanded(true, true)
            }
        }
    }

    /**
     * Posts one runnable that reposts itself every 4000 ms. The chain ends when the carousel view
     * is gone or no snapped item or position is found, and onStart starts a new one.
     */
    private fun scheduleAutoScroll() {
        // Moves the focus carousel back and forth one item at a time while the user is idle
        handler.postDelayed(object : Runnable {
            override fun run() {
                // A null view means the layout is destroyed; returning without a new post ends the
                // chain.
                if ((findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView?) != null) {
                    val fragment = getParentFragment()

                    // Scrolls only while there is a parent fragment and activity.isCurrentFragment
                    // returns true for it.
                    if (fragment != null && activity.isCurrentFragment(fragment)) {
                        val itemCount = (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).adapter!!.itemCount

                        // Needs at least two items and more than 3000 ms since the last carousel
                        // scroll. With a 4000 ms period, a manual scroll delays the next move by
                        // at least one tick.
                        if (itemCount > 1 && lastInteraction.timeInMillis + 3000 < Calendar.getInstance().timeInMillis) {
                            // Returns without reposting when nothing is snapped, which stops the
                            // chain until the next onStart.
                            val snapView = snapHelper.findSnapView((findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).layoutManager)
                                    ?: return

                            val layoutManager = (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).layoutManager as LinearLayoutManager

                            val currentPosition = layoutManager.getPosition(snapView).takeIf { it != -1 } ?: return

                            // Example with 3 items: 0 goes to 1, 1 goes to 2, 2 turns back to 1,
                            // then 1 goes to 0, and the cycle repeats.
                            if (currentPosition == 0) {
                                scrollingForward = true
                            } else if (currentPosition == itemCount - 1) {
                                scrollingForward = false
                            }

                            val newPosition = currentPosition + if (scrollingForward) 1 else -1

                            // Keeps the target within 0 to itemCount-1. The direction flips at
                            // both ends, so this matters only when the item count shrank under the
                            // stored direction.
                            if (newPosition >= 0 && itemCount - 1 >= newPosition) {
                                (findCachedView(R.id.recyclerViewFocus) as SlowdownRecyclerView).smoothScrollToPosition(newPosition)
                            }

                            // Reposts for the next tick and returns so the repost after this block
                            // doesn't post a second runnable.
                            scheduleAutoScroll()
                            return
                        }
                    }

                    // When the check on getParentFragment() fails, the loop keeps polling without scrolling.
                    scheduleAutoScroll()
                }
            }
        }, 4000L)
    }

    /**
     * Called from onDestroyView; after this, lookups go back to the current view tree.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns the view with the given id from the current layout, or null when the view is not
     * created or has no such id.
     */
    fun findCachedView(viewId: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also {
            viewCache = it
        }

        // Only views that are found get cached, so an id missing now is looked up again on the
        // next call. The cache is cleared in onDestroyView, so views from a destroyed layout are not
        // returned.
        return cache[viewId] ?: getView()?.findViewById<View>(viewId)?.also {
            cache[viewId] = it
        }
    }
}

/*
 * Shows a searchable grid of apps, with a recent-apps row above it, ordered by distance to the
 * user when a location is known. Three LiveData sources feed `populateList`: the user location,
 * the history list `appsViewModel.apps` and the search `result`. Each observer combines its new
 * value with the other's current value, and the result goes to `AppsAdapter` as a mixed list of
 * String titles, one List of recent apps and individual `App` items. The span lookup and the item
 * decoration both read `adapter.items` back to size and pad each cell. Search text is sent to
 * `appsViewModel.search`, and its `result` updates trigger a rebuild.
 */
package com.mirivia.app720.apps

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.Resource
import com.mirivia.app720.helper.DistanceFormatter
import com.mirivia.app720.helper.ShadowHelper
import com.mirivia.app720.utils.DimensionUtils
import com.mirivia.app720.utils.KeyboardUtils
import com.mirivia.app720.features.userlocation.UserLocationViewModel
import com.mirivia.tribe_bnb.R
import app.model.App
import app.download.AppPreferenceQueries
import app.download.AppQueries
import kotlinx.android.synthetic.main.fragment_listing_apps.*

class AppsListingFragment : Fragment() {
    // Host activity, cast in `onCreate`; the click handler and the view-model factory use its
    // `realmManager`.
    private lateinit var activity: AppsActivity

    private lateinit var mUserLocationViewModel: UserLocationViewModel
    private lateinit var appsViewModel: AppsViewModel

    // Builds the adapter's row list. With an empty query and a non-empty history, the list gets a
    // "recent" title followed by the whole history as one List item. When `apps` is non-empty, a
    // results or all-apps title follows, then one entry per app. If nothing was added, the
    // no-results text is shown.
    private fun populateList(history: List<App>, apps: List<App>) {
        val items = arrayListOf<Any>()

        //Apps
        val sortedList = mUserLocationViewModel.location.value?.let { userLocation ->
            val sortByDistanceList = apps.filter { it.latitude != null && it.longitude != null }.sortedWith(LocationComparator(userLocation))
            // Apps lacking a coordinate follow the distance-sorted ones. With no location
            // known, the incoming order is kept.
            val otherList = apps.filter { it.latitude == null || it.longitude == null }
            sortByDistanceList + otherList
        } ?: apps

        //Recent Apps
        if (searchView.query.isNullOrEmpty()) {
            // An empty history becomes null so the recent section, title included, is skipped.
            val recentApps: List<App>? = history.let { if(it.isNotEmpty()) it else null }
            recentApps?.let { nonNullRecentApps ->
                items.add(getString(R.string.recent))
                items.add(nonNullRecentApps)
            }
        }

        // With no apps, no title is added either, so a search that finds nothing leaves the list
        // empty.
        if (apps.isNotEmpty()) {
            //Title
            if (!searchView.query.isNullOrEmpty()) {
                items.add(getString(R.string.results))

            } else {
                items.add(getString(R.string.all_establishment))
            }

            //Apps
            items.addAll(sortedList)
        }

        // The flag tells the adapter that a query is active. The safe cast skips submission when
        // no `AppsAdapter` is set, but the no-results visibility below is still updated.
        val recyclerView = recyclerViewApps
        (recyclerView.adapter as? AppsAdapter)?.submitItems(items, !searchView.query.isNullOrEmpty())

        //No Results
        if (items.isEmpty()) textViewNoAppsFound.visibility = View.VISIBLE else textViewNoAppsFound.visibility = View.INVISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_listing_apps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mUserLocationViewModel.location.observe(viewLifecycleOwner, androidx.lifecycle.Observer { location ->
            val recyclerView = recyclerViewApps
            val adapter = recyclerView.adapter as AppsAdapter
            val previousLocation = adapter.location
            adapter.location = location

            // Only the first location reaching the adapter re-sorts the list. Later updates only
            // replace `adapter.location`, and the order stays as it was until history or results
            // change.
            if (previousLocation == null) {
                val appsResult = appsViewModel.result.value
                val apps = (appsResult as? Resource.Success)?.data ?: emptyList()
                val history = appsViewModel.apps.value ?: emptyList()
                populateList(history, apps)
            }
        })

        // Any `result` that is not `Resource.Success` counts as an empty app list.
        appsViewModel.apps.observe(viewLifecycleOwner, androidx.lifecycle.Observer { history ->
            val appsResult = appsViewModel.result.value
            val result = (appsResult as? Resource.Success)?.data ?: emptyList()
            populateList(history, result)
        })

        appsViewModel.result.observe(viewLifecycleOwner, androidx.lifecycle.Observer { appsResult ->
            val apps = appsViewModel.apps.value ?: emptyList()
            val result = (appsResult as? Resource.Success)?.data ?: emptyList()
            populateList(apps, result)
        })

        //AdapterRecyclerView
        val recyclerView = recyclerViewApps
        // A click on an app that has a stored preference and has been opened at least once shows
        // the preferences. Otherwise the app is loaded and its dialog is shown. An id with no
        // matching app does nothing.
        recyclerView.adapter = AppsAdapter(activity){ clickedAppId ->
            val appPreference = AppPreferenceQueries.queryAppPreferenceByAppId(activity.realmManager.realm, clickedAppId).findFirst()
            if (appPreference != null && appPreference.openedCount > 0) {
                activity.showAppPreferences()
            } else {
                val app = AppQueries.queryAppById(activity.realmManager.realm, clickedAppId).findFirst()
                app?.let{ activity.showAppDialog(app) }
            }
        }
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Four grid columns on tablets, two on phones.
        val spanCount = if (resources.getBoolean(R.bool.isTablet)) 4 else 2
        val manager = GridLayoutManager(activity, spanCount)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            private val adapter = recyclerViewApps.adapter as AppsAdapter

            override fun getSpanSize(position: Int): Int {
                // Titles and the recent row fill a whole row. Without a query, apps take 2 of 4
                // cells on a tablet (two per row) and a full row on a phone. While searching, each
                // app takes one cell, so a row holds 4 apps on a tablet and 2 on a phone. Requires
                // `items` to be non-null.
                return when (adapter.items!![position]) {
                    is String -> spanCount
                    is List<*> -> spanCount
                    is App -> {
                        if (searchView.query.isNullOrEmpty()) {
                            if (isTablet) 2 else spanCount
                        } else {
                            1
                        }
                    }
                    else -> spanCount
                }
            }
        }
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Both values are 16dp, so neighbouring cells are 8dp + 8dp apart and outer cells keep
            // 16dp from the edge.
            private val spacing: Int = DimensionUtils.toPx(activity, 16f)
            private val edgeSpacing: Int = DimensionUtils.toPx(activity, 16f)
            private val adapter = recyclerViewApps.adapter as AppsAdapter

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)

                val adapterPosition = parent.getChildAdapterPosition(view)

                // A view being removed or animated can have no adapter position; it gets no
                // offsets.
                if (adapterPosition == RecyclerView.NO_POSITION) return

                val item = adapter.items!![adapterPosition]

                //If apps
                if (item is App) {
                    //If compact (grid)
                    if (adapter.compact) {
                        //If first column in grid
                        if ((adapterPosition - 1) % spanCount == 0) {
                            // Columns are counted from position 1. With `spanCount` 4, positions
                            // 1, 5 and 9 get the left edge spacing, 4 and 8 take the right-edge
                            // branch, and 2, 3, 6 and 7 are middle columns.
                            outRect.left = edgeSpacing
                            outRect.right = spacing / 2
                        } else {
                            //If last column in grid
                            if ((adapterPosition - 1) % spanCount == spanCount - 1) {
                                outRect.left = spacing / 2
                                outRect.right = edgeSpacing
                            } else {
                                //If middle column
                                outRect.left = spacing / 2
                                outRect.right = spacing / 2
                            }
                        }
                    } else {
                        // Full Layout
                        if (isTablet) {
                            // Two apps per row on a tablet: position 1 is the left column and
                            // position 2 the right. Kotlin's `%` keeps the sign, so position 0
                            // gives -1 and falls to the else branch.
                            val column = (adapterPosition - 1) % 2
                            when (column) {
                                0 -> {
                                    outRect.left = edgeSpacing
                                    outRect.right = spacing / 2
                                }
                                1 -> {
                                    outRect.left = spacing / 2
                                    outRect.right = edgeSpacing
                                }
                                else -> {
                                    outRect.left = spacing / 2
                                    outRect.right = spacing / 2
                                }
                            }
                        } else {
                            // On a phone each app fills the row, with 16dp on both sides.
                            outRect.left = spacing
                            outRect.right = spacing
                        }
                    }
                }
            }
        })

        // Any touch on the list hides the keyboard and clears search focus. Returning false lets
        // the touch continue, so scrolling and clicks still work.
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                KeyboardUtils.hideKeyboard(requireActivity())
                searchView.clearFocus()
                return false
            }
        })

        // Gives the no-results text the same keyboard dismissal, since the list may be empty under
        // it.
        textViewNoAppsFound.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                KeyboardUtils.hideKeyboard(requireActivity())
                searchView.clearFocus()
                return false
            }
        })

        //Init SearchView
        val drawable: GradientDrawable = searchView.background as GradientDrawable
        // The layout must give `searchView` a `GradientDrawable` background, or this cast throws.
        // Its colour is an even blend of white and the flavour's main colour.
        drawable.setColor(ShadowHelper.blend(Color.WHITE, ContextCompat.getColor(activity, R.color.flavor_main_color), 0.5f))

        searchView.queryHint = searchView.resources.getString(R.string.flavor_platform_search_hint_text)
        searchView.setIconifiedByDefault(false)
        searchView.isFocusable = false
        searchView.isIconified = true
        // Inner SearchView parts are found by their AppCompat ids. The nullable casts skip styling
        // for any part not found.
        val searchText = searchView.findViewById(R.id.search_src_text) as EditText?
        if (searchText != null) {
            searchText.setPadding(0, 0, 0, 0)
            searchText.setTextColor(Color.WHITE)
            searchText.setHintTextColor(Color.WHITE)
            searchText.isCursorVisible = true
            searchText.text.clear()
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Single-line text input that capitalises the first letter of sentences.
            searchText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
            // Switches the field between 14sp and 18sp depending on whether it holds text.
            searchText.addTextChangedListener(SearchTextWatcher(searchText))
        }

        val searchButton = searchView.findViewById(R.id.search_button) as ImageView?
        if (searchButton != null) {
            searchButton.setImageResource(R.drawable.ic_search_up)
            searchButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

        val searchIcon = searchView.findViewById(R.id.search_mag_icon) as ImageView?
        if (searchIcon != null) {
            searchIcon.setImageResource(R.drawable.ic_search_up)
            searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

        val closeIcon = searchView.findViewById(R.id.search_close_btn) as ImageView?
        if (closeIcon != null) {
            closeIcon.setImageResource(R.drawable.ic_stat_remove)
            closeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

        //Set Events
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting and typing both search; the second argument tells `search` which one
            // happened. Only submit clears focus.
            override fun onQueryTextSubmit(query: String): Boolean {
                appsViewModel.search(query, true)
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(query: String): Boolean {
                appsViewModel.search(query, false)
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `onCreate` runs before `onViewCreated`, so both view models exist when the observers are
        // registered. A host that is not an `AppsActivity` throws here. Both view models are
        // scoped to the activity.
        activity = requireActivity() as AppsActivity
        mUserLocationViewModel = ViewModelProviders.of(activity).get(UserLocationViewModel::class.java)
        // The factory gets this fragment so it can reach `activity.realmManager` when it builds
        // the view model.
        val appsViewModelFactory = AppsViewModelFactory(AppsViewModel::class.java, this)
        appsViewModel = ViewModelProvider(activity, appsViewModelFactory).get(AppsViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Orders apps by distance from `userLocation`. Both coordinates must be non-null, which
    // `populateList` ensures by filtering first. Example: distances of 300 and 1200 give -900, so
    // the nearer app sorts first.
    private class LocationComparator (private val userLocation: Location) : Comparator<App> {
        override fun compare(o1: App, o2: App): Int {
            val distance1 = DistanceFormatter.distance(userLocation.latitude, userLocation.longitude, o1.latitude!!, o1.longitude!!)
            val distance2 = DistanceFormatter.distance(userLocation.latitude, userLocation.longitude, o2.latitude!!, o2.longitude!!)

            return distance1 - distance2
        }
    }

    // Builds a new `AppsViewModel` for any requested class assignable from `viewModelClass` and
    // throws for anything else. The provider keeps the instance in the activity's store, so the
    // factory is used only until one exists.
    private class AppsViewModelFactory(private val viewModelClass: Class<*>, private val fragment: AppsListingFragment) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            if(modelClass.isAssignableFrom(viewModelClass)) {
                return AppsViewModel(fragment.activity.realmManager) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    private class SearchTextWatcher(private val editText: EditText) : TextWatcher {
        /**
         * The field starts empty, so its first character grows the text to 18sp.
         */
        private var textWasEmpty = true

        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * The size changes only on transitions: from empty to 18sp on the first character, and
         * back to 14sp (the size set in `onViewCreated`) when cleared. Other keystrokes leave it
         * unchanged.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                textWasEmpty = true
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            } else if (textWasEmpty) {
                textWasEmpty = false
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }
        }
    }

    companion object {
        val LOG_TAG = "ListingFragment"
    }
}

/*
 * Shows search results for the activity's toolbar SearchView. Every keystroke and every submit
 * calls search on an activity-scoped SearchViewModel. Its items LiveData feeds onItemsChanged,
 * which inserts string section headers, hands the mixed list to MixAdapter and switches between
 * the list and an empty message. Its loading LiveData drives the progress bar. onCreate must
 * assign activity and the ViewModel before onViewCreated wires listeners and observers. onStop
 * hides the keyboard and swaps the toolbar back from the search view to the title.
 */
package com.mirivia.app720.app.features.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.adapters.MixAdapter
import com.mirivia.app720.utils.KeyboardUtils
import com.mirivia.app720.util.decoration.DividerDecoration
import com.mirivia.tribe_bnb.R
import shared.data.core.model.Category
import com.mirivia.db.entities.Sheet

class SearchFragment : Fragment() {
    companion object {
        private val TAG = "SearchFragment"
        fun getTagName() = TAG
    }

    /**
     * This is not private because SearchViewModelFactory reads fragment.activity.database through
     * it.
     */
    lateinit var activity: AppActivity
    lateinit var mSearchViewModel: SearchViewModel

    // MUTABLE ITEMS
    private fun onItemsChanged(items: List<Any>?) {
        // On null or empty, only visibility changes, and the adapter keeps whatever items it last
        // received.
        if (items != null && items.isNotEmpty()) {
            val mixedList = items.toMutableList()

            // Headers are inserted as plain strings. The "categories" header goes first only when
            // the list starts with a Category.
            if (mixedList.first() is Category) {
                // If there are no categories, no header is added here. For [Sheet1, Sheet2] the
                // index below is 0, and the list becomes ["content", Sheet1, Sheet2].
                mixedList.add(0, activity.getString(R.string.categories))
            }
            // This is searched after the header insert, so the index already includes the shift.
            // For [Cat1, Sheet1] the list becomes ["categories", Cat1, "content", Sheet1].
            val sectionIndex = mixedList.indexOfFirst{ it is Sheet }
            if (sectionIndex > -1) {
                mixedList.add(sectionIndex, activity.getString(R.string.content))
            }

            // The cast relies on onViewCreated having set a MixAdapter before the items observer
            // was registered.
            val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter as MixAdapter
            adapter.setItems(mixedList)

            requireView().findViewById<TextView>(R.id.textViewSearchEmpty).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.textViewSearchEmpty).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).visibility = View.GONE
        }
    }
    // END MUTABLE ITEMS

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_searchview, container, false)

        // Returning false leaves the touch unconsumed, so it continues to be handled normally
        // after focus is cleared.
        view.setOnTouchListener { _, _ ->
            activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).clearFocus()
            false
        }

        return view
    }

    override fun onStop() {
        KeyboardUtils.hideKeyboard(activity)

        // These undo the toolbar state while the fragment is stopped: the search view is hidden
        // and the title is shown again.
        activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).visibility = View.GONE
        activity.findViewById<TextView>(R.id.textViewToolbarTitle).visibility = View.VISIBLE

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // EXTENSIONS AND SETTINGS
        val searchView = activity.findViewById<SearchView>(R.id.searchViewToolbarSearch)
        // The view is expanded only when there is no query, so existing query text is left as it
        // is.
        if (searchView.query.isEmpty()) {
            searchView.isIconified = false
        }

        // Both callbacks search, so a submit repeats the search already run for the same text on
        // the last keystroke.
        activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                mSearchViewModel.search(query)
                activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).clearFocus() // Hides keyboard
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                mSearchViewModel.search(newText)
                return true
            }
        })

        activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Clearing the text triggers onQueryTextChange(""), which searches with an empty
                // query. Returning true suppresses SearchView's default close handling.
                activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).setQuery("", false)
                return true
            }
        })
        // END EXTENSIONS AND SETTINGS

        // ADAPTERS AND ITEMS
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).setNestedScrollingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).setHasFixedSize(false)

        val adapter = MixAdapter(activity, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).setAdapter(adapter)
        // The decoration is given the adapter itself rather than the current list.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).addItemDecoration(DividerDecoration(adapter))

        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).setOnTouchListener { _, _ ->
            activity.findViewById<SearchView>(R.id.searchViewToolbarSearch).clearFocus()
            false
        }

        // viewLifecycleOwner removes these observers when the view is destroyed. Because the
        // ViewModel outlives the view, a new view receives the latest value on registration.
        mSearchViewModel.items.observe(viewLifecycleOwner, Observer { this.onItemsChanged(it) })
        mSearchViewModel.loading.observe(viewLifecycleOwner, Observer<Boolean> { isLoadingItems: Boolean? ->
            val progressBar: ProgressBar = requireView().findViewById(R.id.progressBarLoadingItems)

            // The !! throws if loading ever emits null.
            progressBar.visibility = if (isLoadingItems!!) View.VISIBLE else View.GONE
        })

        // END ADAPTERS AND ITEMS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity
        // Scoped to the activity, so the ViewModel is shared and outlives this fragment. The
        // factory is used only on first creation. It reads activity.database, so activity must be
        // assigned on the line before.
        mSearchViewModel = ViewModelProvider(activity, SearchViewModelFactory(SearchViewModel::class.java, this)).get(SearchViewModel::class.java)
    }

    /**
     * This supplies a constructor argument that the default ViewModel factory cannot provide.
     */
    class SearchViewModelFactory(private val viewModelClass: Class<*>, private val fragment: SearchFragment) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This is true when the requested class is SearchViewModel or one of its supertypes.
            // The unchecked cast below depends on that.
            if (modelClass.isAssignableFrom(viewModelClass)) {
                return SearchViewModel(fragment.activity.database) as T
            }

            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}

/*
 * Runs a text search over Realm categories and sheets and publishes the combined matches and a
 * loading flag as LiveData. Any change to the user query re-queries the allowed categories, and
 * each update of those categories reruns search with the last text. search starts two async
 * queries, one for sheets and one for categories, whose listeners call mergeEntities.
 * mergeEntities waits until all three result sets are loaded, freezes them and merges them in a
 * coroutine, cancelling any earlier merge.
 */
package com.mirivia.app720.app.features.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.realm.RealmResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lib.core.base.data.dao.AppDao
import shared.data.core.model.Category
import com.mirivia.db.entities.Sheet
import app.download.RealmListConverter
import app.download.SheetFilter
import lib.core.text.TextNormalizer
import timber.log.Timber

class SearchViewModel(
    private val realmDao: AppDao
) : ViewModel() {

    /**
     * Holds the last text so a category update can rerun the same search. It is stored even after
     * the scope is cancelled.
     */
    private var searchText: String? = null

    private val job = Job()
    /**
     * Uses the Main dispatcher so coroutines can set LiveData values directly. Cancelling job
     * stops every merge.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private val itemsData: MutableLiveData<List<Any>?> = MutableLiveData(null)
    val items: LiveData<List<Any>?> = itemsData

    private val loadingData: MutableLiveData<Boolean> = MutableLiveData(false)
    val loading: LiveData<Boolean> = loadingData

    private var mergeJob: Job? = null

    private var categoriesResults: RealmResults<Category>? = null
    private var sheetsResults: RealmResults<Sheet>? = null
    private var filteredCategoriesResults: RealmResults<Category>? = null

    /**
     * Kept in a field so this listener stays attached until onCleared.
     */
    private val userResults = realmDao.getUserDao().query().findAllAsync()
        .apply { addChangeListener { _, _ -> queryCategories() } }

    // A category counts when its chain of parents reaches the root (parent id "0").
    private fun isUnderRoot(category: Category, allCategories: List<Category>): Boolean {
        // Returns false when the parent is not in the list. A category whose own parent is the
        // root therefore counts only if a category with that root id is present.
        val parent = allCategories.find { it.id == category.parentId } ?: return false

        if (parent.parentId == Category.ROOT_ID) return true

        return isUnderRoot(parent, allCategories)
    }

    private fun mergeEntities() {
        val categoriesResult = categoriesResults
        val sheetsResult = sheetsResults
        val filteredCategoriesResult = filteredCategoriesResults

        // Listeners that fire before the last query finishes return here, so a partial list is
        // never published.
        if (categoriesResult != null && categoriesResult.isLoaded() && categoriesResult.isValid()
            && sheetsResult != null && sheetsResult.isLoaded() && sheetsResult.isValid()
            && filteredCategoriesResult != null && filteredCategoriesResult.isLoaded() && filteredCategoriesResult.isValid()
        ) {

            // Frozen snapshots stay readable inside the coroutine while the live results keep
            // changing.
            val categories = categoriesResult.freeze()
            val sheets = sheetsResult.freeze()
            val filteredCategories = filteredCategoriesResult.freeze()

            if (mergeJob?.isActive == true) {
                Timber.tag("jobtest").d("last job still alive")
            }

            // Cancelling the earlier merge, together with the isActive check below, stops an older
            // result from overwriting a newer one.
            mergeJob?.cancel()
            mergeJob = scope.launch {
                val newItems = async {
                    val categoryList = RealmListConverter.toList(categories)
                    val sheetList = RealmListConverter.toList(sheets)
                    val filteredCategoryList = RealmListConverter.toList(filteredCategories)

                    // roots holds every category whose chain reaches the root, not only top-level
                    // ones.
                    val roots = categoryList.filter { isUnderRoot(it, categoryList) }

                    // Builds text-matched categories that are also in roots, followed by
                    // text-matched sheets linked to at least one root category, passed through
                    // SheetFilter.filterSheets.
                    filteredCategoryList.intersect(roots).toList()
                        .plus(SheetFilter.filterSheets(sheetList.filter { sheet -> roots.map { it.id }.any { catId -> sheet.categories.map { it.categoryId }.contains(catId) } }, null, false, sortBy = null))
                }.await()

                if (isActive) {
                    itemsData.value = newItems
                    loadingData.value = false
                }
            }
        }
    }

    private fun queryCategories() {

        // Detaches the old results first so they stop triggering searches.
        categoriesResults?.removeAllChangeListeners()
        categoriesResults = realmDao.getCategoryDao()
            .queryAllowed()
            .findAllAsync()
            .apply { addChangeListener { _, _ -> search(searchText) } }
    }

    /**
     * Cancels the scope first so no merge writes after clearing, then detaches every listener.
     */
    override fun onCleared() {
        job.cancel()
        filteredCategoriesResults?.removeAllChangeListeners()
        sheetsResults?.removeAllChangeListeners()
        categoriesResults?.removeAllChangeListeners()
        loadingData.value = false
        userResults.removeAllChangeListeners()
        super.onCleared()
    }

    fun search(text: String?) {
        searchText = text
        // Once cleared, no new queries are started.
        if(job.isCancelled) return

        // For example, "  Abc " becomes "abc" before normalization.
        var query = text?.trim()?.toLowerCase()
        query = query?.let { TextNormalizer.normalize(it).toString() }

        // Stale queries must not trigger a merge once the text changes.
        sheetsResults?.removeAllChangeListeners()
        filteredCategoriesResults?.removeAllChangeListeners()

        // Empty or null text clears the items to null. The old result fields remain, but without
        // listeners.
        if (query.isNullOrEmpty()) {
            loadingData.value = false
            itemsData.value = null
            return
        } else {
            // Loading stays true until mergeEntities publishes a result.
            loadingData.value = true
            sheetsResults = realmDao.getSheetDao()
                .queryByText(query)
                .findAllAsync()
                .apply { addChangeListener { _, _ -> mergeEntities() } }

            filteredCategoriesResults = realmDao.getCategoryDao()
                .queryByText(query)
                .findAllAsync()
                .apply { addChangeListener { _, _ -> mergeEntities() } }
        }
    }
}

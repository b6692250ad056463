/*
 * Publishes two Realm-backed app lists as LiveData. One is a history list, kept current by a
 * change listener registered at construction. The other is search results wrapped in Resource
 * states. search swaps the live query by detaching listeners from the previous results, publishing
 * Loading, and starting an async query whose listener publishes Success on each change.
 * Construction runs an empty search, and onCleared detaches both listeners.
 */
package com.mirivia.app720.apps

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.app720.Resource
import lib.core.base.data.dao.AppDao
import app.model.App
import app.download.AppQueries.queryTabHistory
import app.download.AppQueries.queryTabName
import app.download.AppQueries.queryTabNameBySearch
import io.realm.RealmResults

class AppsViewModel(
    private val dao: AppDao
) : ViewModel() {
    private var realmResults: RealmResults<App>? = null

    private val resultLiveData = MutableLiveData<Resource<List<App>>>()
    private val appsLiveData = MutableLiveData<List<App>>()


    val apps: LiveData<List<App>>
        get() = appsLiveData


    val result: LiveData<Resource<List<App>>>
        get() = resultLiveData

    /**
     * The async results fire the listener once loading finishes and again on each change, so apps
     * holds no value until then.
     */
    private val historyResults = queryTabHistory(dao.realm).findAllAsync().also {
        it.addChangeListener { value ->
            appsLiveData.value = value
        }
    }

    init {
        search("", true)
    }


    override fun onCleared() {
        historyResults.removeAllChangeListeners()
        realmResults?.removeAllChangeListeners()
        super.onCleared()
    }

    /**
     * A null query publishes an empty Success without querying. A blank query, after trimming,
     * falls back to queryTabName. codeOnly matters only for a non-blank query.
     */
    fun search(query: String?, codeOnly: Boolean) {
        realmResults?.removeAllChangeListeners()

        if (query != null) {
            // Loading is replaced by Success only from the change listener.
            resultLiveData.value = Resource.Loading(false, "")

            realmResults = (query.trim()
                .takeIf { q -> q.isNotEmpty() }
                ?.let {
                    queryTabNameBySearch(dao.realm, it, codeOnly)
                }
                ?: queryTabName(dao.realm))
                .findAllAsync()
                .also { value ->
                    value.addChangeListener { changedValue ->
                        resultLiveData.value = Resource.Success(changedValue)
                    }
                }
        } else {
            resultLiveData.value = Resource.Success(emptyList())
        }
    }

}

/*
 * Covers the toolbar search. The search action is opened, queries are typed into the SearchView
 * without submitting, and the tests compare the titles of the laid-out result rows, including the
 * section headers. They also check the progress and empty-state visibility, that a newer query
 * supersedes a running one, and that opening a result and leaving restore the toolbar title. A
 * final case changes a category's sign-in requirement and the signed-in user in Realm while the
 * results are showing.
 */
package com.mirivia.app720.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppHome.write
import com.mirivia.app720.app.screen.ItemsFragment
import com.mirivia.tribe_bnb.R
import data.realm.core.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import shared.data.core.model.Category

@RunWith(AppTestRunner::class)
class SearchTest {
    private lateinit var a: AppActivity
    private lateinit var sv: SearchView
    private val list get() = a.findViewById<RecyclerView>(R.id.recyclerViewSearch)
    private fun v(id: Int) = a.findViewById<View>(id).visibility
    private fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewTitle).text.toString() }
    /**
     * Sets each word in turn without submitting, so later words start searches that replace
     * earlier ones. It idles once at the end and returns the shown titles.
     */
    private fun type(vararg words: String): List<String> {
        words.forEach { sv.setQuery(it, false) }
        AppHome.idle()
        return rows()
    }
    private fun open() {
        a = AppHome.open()
        shadowOf(a).clickMenuItem(R.id.action_search)
        ShadowLooper.idleMainLooper()
        sv = a.findViewById(R.id.searchViewToolbarSearch)
        // Opening search shows the SearchView and hides the toolbar title.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(sv.visibility, v(R.id.textViewToolbarTitle)))
    }

    @Test // matching categories then their sheets, with headers, whatever the accents and case; progress while loading; blank shows the empty text
    fun typingListsMatchesWithHeaders() {
        open()
        sv.setQuery("v", false)
        assertTrue(sv.findViewById<EditText>(R.id.search_src_text).hasFocus())
        // Checked right after the first query, before the looper runs, while results are still
        // loading.
        assertEquals(View.VISIBLE, v(R.id.progressBarLoadingItems))
        assertEquals(listOf("Catégories", "Visites", "Contenu", "Visite sonore"), type("Visite"))
        assertEquals(View.GONE, v(R.id.progressBarLoadingItems))
        assertEquals(listOf("Contenu", "Piscine chauffée"), type("CHAUFFÉE"))
        // A blank query hides the result list and shows the empty text instead.
        type("  ")
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(v(R.id.recyclerViewSearch), v(R.id.textViewSearchEmpty)))
    }

    @Test // a newer search replaces a running one; a tap opens the result; leaving hides the search view and shows the title
    fun newerSearchTapAndLeave() {
        open()
        assertEquals(listOf("Catégories", "Chambres"), type("visite", "chambres"))
        // Row 0 is the Catégories header, so row 1 is the Chambres category.
        list.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("1-chambres", (a.supportFragmentManager.findFragmentById(R.id.fragment_container) as ItemsFragment).requireArguments().getString("id"))
        // The first back press leaves the category screen and the second closes the search.
        a.onBackPressed()
        a.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(sv.visibility, v(R.id.textViewToolbarTitle)))
    }

    @Test // a category for signed-in users only drops out of the shown results, and comes back once a user signs in
    fun signedInOnlyCategoryFollowsTheUser() {
        open()
        assertEquals(listOf("Catégories", "Restaurant"), type("restaurant"))
        write(a) { it.where(Category::class.java).equalTo("id", "1-restaurant").findFirst()!!.setUserConnectionRequired(true) }
        AppHome.until { v(R.id.textViewSearchEmpty) == View.VISIBLE }
        // Creating any User record is enough for the category to show again.
        write(a) { it.createObject(User::class.java, "u1") }
        AppHome.until { v(R.id.recyclerViewSearch) == View.VISIBLE && rows() == listOf("Catégories", "Restaurant") }
    }
}

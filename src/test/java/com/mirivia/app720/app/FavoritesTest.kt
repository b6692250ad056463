/*
 * Checks the favourites list in the widgets tab and the favourite toggle in the toolbar.
 * Favourites are written straight into Realm, and the tests wait until the RecyclerView rows, the
 * subtitles, the divider geometry and the order after touch drags match. The list is read from
 * laid-out children, so only rows actually bound on screen count. Some helpers open a screen, act
 * on it and go back, so each step starts again from the home screen.
 */
package com.mirivia.app720.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppHome.idle
import com.mirivia.app720.app.AppHome.until
import com.mirivia.app720.app.AppHome.write
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.wall.WallAdapter
import com.mirivia.app720.model.FavoritesData
import data.storage.local.models.FavoriteSheet
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import shared.data.core.model.Category
import shared.data.core.model.Favorite
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class FavoritesTest {
    private lateinit var a: AppActivity
    /**
     * Looked up on every access, because a is only assigned once a test opens the app.
     */
    private val list get() = a.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Reads the title of each attached child, so only rows currently laid out are compared.
     */
    private fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewTitle).text.toString() }
    /**
     * Creates a favourite with primary key id. It is a sheet favourite when a sheet id is given
     * and a category favourite otherwise, and its position is the last digit of id (f3 gives 3).
     * Sheet favourites also point at row 1-reception-horaires. The user defaults to null.
     */
    private fun fav(r: Realm, id: String, sheet: String?, cat: String?, user: String? = null) = r.createObject(Favorite::class.java, id).apply {
        type = if (sheet != null) Favorite.TYPE_SHEET else Favorite.TYPE_CATEGORY; userId = user; position = id.last() - '0'
        this.sheet = r.where(Sheet::class.java).equalTo("id", sheet).findFirst(); rowId = if (sheet != null) "1-reception-horaires" else null
        category = r.where(Category::class.java).equalTo("id", cat).findFirst()
    }
    private fun openTab() {
        a = AppHome.open()
        tab(1)
    }

    @Test // with none the empty state shows; the user's favourites show as rows (sheet with its row, category), follow changes, and open on tap
    fun rowsFollowChangesAndOpen() {
        openTab()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.linearlayoutEmptyContent).visibility)
        // f3 belongs to user u2, and the expected rows leave it out.
        write(a) { fav(it, "f1", "1-reception", null); fav(it, "f2", null, "1-plages"); fav(it, "f3", "1-piscine", null, "u2") }
        until { rows() == listOf("Accueil", "Plages") }
        // The sheet favourite shows its linked row's text as the subtitle.
        assertEquals("Horaires : 8 h - 20 h", list.getChildAt(0).findViewById<TextView>(R.id.textViewSubtitle).text)
        write(a) { it.where(Favorite::class.java).equalTo("id", "f2").findFirst()!!.deleteFromRealm() }
        until { rows() == listOf("Accueil") }
        list.getChildAt(0).performClick()
        idle()
        assertEquals("1-reception", (a.supportFragmentManager.findFragmentById(R.id.fragment_container) as SheetFragment).requireArguments().getString("sheetId"))
    }

    /**
     * Opens a screen, fires the favourite action, reads whether it is now checked, then presses
     * back. The next toggle therefore starts from the home screen.
     */
    private fun toggle(open: () -> Unit): Boolean {
        open()
        idle()
        val actions = a.findViewById<Toolbar>(R.id.toolbar).menu
        actions.performIdentifierAction(R.id.action_favorite, 0)
        return actions.findItem(R.id.action_favorite).isChecked.also { a.onBackPressed(); idle() }
    }

    /**
     * Selects tab i of the widgets tabs and idles; tab 1 holds the favourites list and tab 0 the
     * wall.
     */
    private fun tab(i: Int) = a.findViewById<TabLayout>(R.id.tabLayoutWidgets).getTabAt(i)!!.select().also { idle() }

    @Test // the toolbar toggle adds sheets and categories at the end, shown on the wall and the tab, and removes them;
          // dividers: none first, inset within a section, grey between sections and last; a long-press drag's order is kept, a swipe does nothing
    fun toggleDividersAndDrag() {
        a = AppHome.open()
        assertEquals(listOf(true, true, true), listOf({ AppNavigator.openSheet(a, "1-reception", null) }, { AppNavigator.openSheet(a, "1-piscine", null) },
            { AppNavigator.openCategory(a, "1-plages") }).map { toggle(it) })
        val wall = a.findViewById<RecyclerView>(R.id.recyclerViewWall)
        // The favourites section is the second wall item; sheets are named by title and categories
        // by name.
        until { ((wall.adapter as WallAdapter).getItems()!![1] as? FavoritesData)?.items?.map { (it as? FavoriteSheet)?.sheet?.title ?: (it as Category).name } == listOf("Accueil", "Piscine chauffée", "Plages") }
        tab(1)
        until { rows() == listOf("Accueil", "Piscine chauffée", "Plages") }
        val lefts = mutableListOf<Float>()
        // A Canvas subclass records the left edge of each rectangle drawn by the first item
        // decoration.
        list.getItemDecorationAt(0).onDraw(object : Canvas() { override fun drawRect(r: RectF, p: Paint) { lefts += r.left } }, list, RecyclerView.State())
        // Three rectangles for three rows: an inset of 56 between the two sheets of one section,
        // then 0 for the grey divider between sections and 0 for the one after the last row.
        assertEquals(listOf(56f, 0f, 0f), lefts)
        // After a hold, dragging row 0 down by 140 moves Accueil below the pool. Dragging row 2 up
        // by 140 then puts Plages second. A horizontal 250 move without a hold is a swipe and
        // leaves the order as it was.
        assertEquals(listOf("Piscine chauffée", "Accueil", "Plages"), drag(0, 0f, 140f, true))
        assertEquals(listOf("Piscine chauffée", "Plages", "Accueil"), drag(2, 0f, -140f, true))
        assertEquals(listOf("Piscine chauffée", "Plages", "Accueil"), drag(0, 250f, 0f, false))
        // Switching to the wall and back rebinds the list, which shows that the dragged order was
        // stored.
        tab(0)
        tab(1)
        until { rows() == listOf("Piscine chauffée", "Plages", "Accueil") }
        assertEquals(listOf(false, false), listOf({ AppNavigator.openSheet(a, "1-piscine", null) }, { AppNavigator.openCategory(a, "1-plages") }).map { toggle(it) })
        until { rows() == listOf("Accueil") }
        assertEquals(false, toggle { AppNavigator.openSheet(a, "1-reception", null) })
        until { a.findViewById<View>(R.id.linearlayoutEmptyContent).visibility == View.VISIBLE }
    }

    /**
     * Sends a down at x 10 in the row's vertical centre and, with hold, advances the looper one
     * second so a long press registers. It then moves in four quarter steps to the full offset,
     * lifts, and returns the row titles. With dy 140 the moves land at y+35, y+70, y+105 and
     * y+140.
     */
    private fun drag(row: Int, dx: Float, dy: Float, hold: Boolean): List<String> {
        val y = list.getChildAt(row).run { (top + bottom) / 2f }
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, f: Float) = list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 10f + dx * f, y + dy * f, 0))
        ev(MotionEvent.ACTION_DOWN, 0f)
        if (hold) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        for (f in 1..4) { ev(MotionEvent.ACTION_MOVE, f / 4f); idle() }
        ev(MotionEvent.ACTION_UP, 1f)
        idle()
        return rows()
    }
}

/*
 * Checks the wall of the widgets home. The tests read the WallAdapter's items as category names or
 * class names and compare the section order: category pair, wall cards, favourites, message, then
 * categories. They also cover grid spans on phone and tablet, the inside/outside toggle, and the
 * focus carousel's timed paging driven by WallFragment.lastInteraction. The unread-message
 * button's count, scroll and mark-as-read are checked too. Changes are written to Realm and
 * awaited with until.
 */
package com.mirivia.app720.app

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppHome.idle
import com.mirivia.app720.app.AppHome.until
import com.mirivia.app720.app.AppHome.write
import com.mirivia.app720.app.features.wall.WallAdapter
import com.mirivia.app720.app.features.wall.WallFragment
import com.mirivia.app720.app.features.widgets.WidgetsFragment
import com.mirivia.app720.app.screen.ItemsFragment
import com.mirivia.app720.model.FavoritesData
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R
import data.realm.core.model.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import shared.data.core.model.Category
import shared.data.core.model.Favorite
import shared.data.core.model.Message
import shared.data.core.model.WallConfig
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class WallTest {
    private lateinit var a: AppActivity
    private val wall get() = a.findViewById<RecyclerView>(R.id.recyclerViewWall)
    private fun items() = (wall.adapter as WallAdapter).getItems()!!
    /**
     * Categories are named by name and every other item by its class's simple name, so the section
     * order compares as plain strings.
     */
    private fun names() = items().map { (it as? Category)?.name ?: it.javaClass.simpleName }

    @Test // inside children in two columns, outside ones on the toggle, the other side when one goes inactive; a tap opens
    fun categoriesInsideOutsideAndTap() {
        a = AppHome.open()
        assertEquals(listOf("CategoryPair", "WallCardsData", "Message", "Chambres", "Restaurant"), names())
        val grid = wall.layoutManager as GridLayoutManager
        // On a phone the grid has 2 columns; position 2, the Message, spans both, while position
        // 3, Chambres, takes one.
        assertEquals(listOf(2, 2, 1), listOf(grid.spanCount, grid.spanSizeLookup.getSpanSize(2), grid.spanSizeLookup.getSpanSize(3)))
        // Position 0 is the CategoryPair; its outside toggle swaps the inside categories for the
        // outside ones.
        wall.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.textViewOutside).performClick()
        until { names().takeLast(2) == listOf("Plages", "Visites") }
        // Deactivating the outside category removes the pair, leaving the inside categories in
        // place.
        write(a) { it.where(Category::class.java).equalTo("id", "1-outside").findFirst()!!.setActive(false) }
        until { names() == listOf("WallCardsData", "Message", "Chambres", "Restaurant") }
        idle()
        // After the pair is gone, position 3 is Restaurant.
        wall.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle()
        val shown = a.supportFragmentManager.findFragmentById(R.id.fragment_container) as ItemsFragment
        assertEquals("1-restaurant", shown.requireArguments().getString("id"))
    }

    @Test // on a tablet, four columns; the carousel shows the app image then the focus sheet and moves every 4 s while idle, back and forth
    @Config(qualifiers = "sw600dp")
    fun focusCarouselOnTablet() {
        a = AppHome.open()
        assertEquals(4, (wall.layoutManager as GridLayoutManager).spanCount)
        val focus = a.findViewById<RecyclerView>(R.id.recyclerViewFocus)
        assertEquals(2, focus.adapter!!.itemCount)
        val wf = a.supportFragmentManager.findFragmentByTag(WidgetsFragment.TAG)!!.childFragmentManager.fragments.first { it is WallFragment } as WallFragment
        // Each round either rolls lastInteraction back 4 s so the carousel counts as idle, or
        // scrolls by 1 px as a user action. It then advances the looper 4 s and reads the snapped
        // position. The scroll keeps page 0, and the two idle rounds move to 1 and then back to 0.
        val seen = listOf(false, true, true).map { idleFor ->
            if (idleFor) wf.lastInteraction.add(Calendar.SECOND, -4) else focus.scrollBy(1, 0)
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
            idle()
            focus.layoutManager!!.getPosition(wf.snapHelper.findSnapView(focus.layoutManager)!!)
        }
        assertEquals(listOf(0, 1, 0), seen)
    }

    @Test // favourites and wall cards show when enabled and filled, hide when empty or disabled
    fun favouritesAndCardsSections() {
        a = AppHome.open()
        // A category favourite for app 1 fills the favourites section, which sits at index 1 right
        // after the pair.
        write(a) { r -> r.createObject(Favorite::class.java, "f1").apply { type = Favorite.TYPE_CATEGORY; appId = 1; category = r.where(Category::class.java).equalTo("id", "1-plages").findFirst() } }
        until { (items()[1] as? FavoritesData)?.items?.map { (it as Category).name } == listOf("Plages") }
        // With every sheet of type 5 deleted, the expected list no longer holds WallCardsData.
        write(a) { it.where(Sheet::class.java).equalTo("type", 5L).findAll().deleteAllFromRealm() }
        until { names() == listOf("CategoryPair", "FavoritesData", "Message", "Chambres", "Restaurant") }
        write(a) { it.where(Favorite::class.java).findAll().deleteAllFromRealm() }
        until { names() == listOf("CategoryPair", "Message", "Chambres", "Restaurant") }
        // Favourites are disabled in the same transaction that adds a favourite and an empty
        // WallConfig, and the wall must still show neither section.
        write(a) { r ->
            r.createObject(Favorite::class.java, "f2").apply { type = Favorite.TYPE_CATEGORY; appId = 1; category = r.where(Category::class.java).findFirst() }
            r.where(AppPreferences::class.java).findFirst()!!.setFavoritesEnabled(false)
            r.createObject(WallConfig::class.java, "w2")
        }
        idle()
        assertEquals(listOf("CategoryPair", "Message", "Chambres", "Restaurant"), names())
    }

    @Test // two unread: the button says "2 messages"; a tap scrolls to the first unread and marks all read
    fun unreadMessagesButton() {
        a = AppHome.open()
        // A second message dated at the epoch joins the installed one, so two are unread.
        write(a) { it.createObject(Message::class.java, "m2").apply { title = "Piscine"; date = Date(0) } }
        val button = a.findViewById<Button>(R.id.buttonNotificationMessage)
        until { button.text == "2 messages" && button.visibility == View.VISIBLE }
        button.performClick()
        until { button.visibility == View.GONE }
        idle()
        val lm = wall.layoutManager as LinearLayoutManager
        // After the tap the wall has scrolled away from the top and at least position 2 is fully
        // visible.
        assertTrue(lm.findFirstVisibleItemPosition() > 0 && lm.findLastCompletelyVisibleItemPosition() >= 2)
        assertTrue(a.database.realm.where(Message::class.java).findAll().all { it.isRead() })
    }
}

/*
 * Exercises AppNavigator inside a running AppActivity built from installed app 1. The tests check
 * which fragment lands in the container, how many rows a list screen shows, which toolbar title
 * appears and which intent leaves the app. Every navigation call is wrapped in go, which idles the
 * main looper before reading the top fragment, so assertions see the settled screen. Records that
 * the installed data lacks must leave the widgets home in place with an empty back stack.
 */
package com.mirivia.app720.app

import android.Manifest.permission.CAMERA
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.features.login.LoginFragment
import com.mirivia.app720.app.features.memory.MemoryFragment
import com.mirivia.app720.app.features.qrcode.QRCodeReaderFragment
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.ItemFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.web.WebFragment
import com.mirivia.app720.app.features.widgets.WidgetsFragment
import com.mirivia.app720.app.screen.ItemsFragment
import data.realm.core.model.CartItem
import data.realm.core.model.SurveyQuestion
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class AppNavigatorTest {
    /**
     * Created on first use, so each test method installs and opens the app once on its own test
     * instance.
     */
    private val a by lazy { openApp().get() }
    private val n = AppNavigator
    /**
     * Runs the navigation, casts the resulting top fragment to ItemsFragment and counts its
     * RecyclerView adapter items. A ClassCastException here means the call opened a different kind
     * of screen.
     */
    private fun rows(f: () -> Unit) = ((a.go(f) as ItemsFragment).requireView() as RecyclerView).adapter!!.itemCount

    @Test
    fun searchSheetGameAndScannerOpen() {
        assertTrue(a.go { n.openSearch(a, false) } is SearchFragment)
        assertEquals("1-piscine", a.go { n.openSheet(a, "1-piscine", null) }!!.requireArguments().getString("sheetId"))
        assertTrue(a.go { n.openSheet(a, "1-memory", null) } is MemoryFragment)
        // The camera permission is granted before the request so that the QR reader fragment can
        // be shown.
        shadowOf(a.application).grantPermissions(CAMERA)
        assertTrue(a.go { n.openQrCodeScanner(a) } is QRCodeReaderFragment)
    }

    @Test
    fun listScreensShowTheirRecords() {
        assertEquals(2, rows { n.openCategory(a, "1-outside") })
        // Clicks the first row of the category list, which opens a nested list holding one row.
        assertEquals(1, rows { (a.top()!!.requireView() as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick() })
        assertEquals("Plages", a.title())
        assertEquals(1, rows { n.openEvent(a, "1-event") })
        assertEquals("Soirée jazz sur la terrasse", a.title())
        assertEquals(listOf(2, 1, 1), listOf<() -> Unit>({ n.openSurvey(a) }, { n.openGameResults(a) },
            { n.openAppInfo(a) }).map { rows(it) })
        // A cart entry with quantity 2 for the pool sheet gives the cart screen exactly one row.
        a.write { it.copyToRealmOrUpdate(CartItem().apply { id = "1-piscine"; quantity = 2 }) }
        assertEquals(1, rows { n.openCart(a) })
        assertTrue(a.go { n.openSection(a, "1-reception", null, "1-piscine") } is SheetFragment)
    }

    @Test
    fun connectionAudioWebAndLanguageScreens() {
        assertTrue(a.go { n.openConnection(a) } is LoginFragment)
        // A second call to openConnection must not stack another entry, so the back stack stays at
        // one.
        a.go { n.openConnection(a) }
        assertEquals(1, a.supportFragmentManager.backStackEntryCount)
        assertEquals("1-audio", (a.go { n.openAudio(a, "1-audio", null) } as ItemFragment).contentId())
        val web = a.go { n.openWebPage(a, "http://legal.example/", "Mentions", false, true) } as WebFragment
        assertEquals("Mentions" to false, web.title() to web.isPortraitLocked())
        assertEquals("Site", (a.go { n.openLink(a, "http://site.example/", "Site", null, false) } as WebFragment).title())
        // Adding English to the preferences puts it at index 1 of the language dialog's list.
        a.write { a.getPreferences().languages.add("en") }
        n.openLanguages(a)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Anglais", list.adapter.getItem(1))
        list.performItemClick(null, 1, 1)
        // waitFor returns once the latest dialog stops showing, which means the choice was
        // applied.
        waitFor { dialog().takeUnless { it.isShowing } }
        assertEquals("en", a.settings.getLanguage(1))
    }

    @Test
    fun platformTargetsGetIntents() {
        n.openMap(a, "1-piscine", null, LatLng(43.7, 7.2))
        // The geo URI repeats the coordinates as the query and adds the sheet's title,
        // percent-encoded, as the label.
        assertEquals("geo:43.7,7.2?q=43.7,7.2(Piscine%20chauff%C3%A9e)", shadowOf(a).nextStartedActivity.data.toString())
    }

    @Test
    fun missingRecordsOpenNothing() {
        // Deleting every SurveyQuestion leaves the survey screen with nothing to open.
        a.write { it.delete(SurveyQuestion::class.java) }
        n.openSheet(a, "nope", null)
        n.openSection(a, "1-piscine", null, null)
        n.openCategory(a, "nope")
        n.openEvent(a, "nope")
        n.openSurvey(a)
        n.openAudio(a, "nope", null)
        n.openWebPage(a, "", null, false, false)
        // Idles once after all the calls, since none of them is expected to push a fragment.
        idle()
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        assertTrue(a.top() is WidgetsFragment)
    }
}

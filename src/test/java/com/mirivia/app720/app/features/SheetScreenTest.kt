/*
 * Tests the sheet screen of app 5. open() shows the "5-reception" sheet either through navigation
 * or, with client data, through SheetFragment.newInstance. tap() clicks a row and returns the
 * intent started next, if there is one. The tests cover the rows and their dates, what each kind
 * of row opens, how client data is appended to URLs, and which divider is chosen between row
 * types.
 */
package com.mirivia.app720.app.features

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.sheet.SheetContentAdapter
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.tribe_bnb.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.text.DateFormat
import java.util.Date

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class SheetScreenTest {
    private lateinit var activity: AppActivity

    private fun open(clientData: String? = null): RecyclerView {
        activity = openApp(5)
        if (clientData == null) AppNavigator.openSheet(activity, "5-reception", null)
        else AppNavigator.show(activity, SheetFragment.newInstance("5-reception", clientData))
        ShadowLooper.idleMainLooper()
        return activity.findViewById(R.id.recyclerViewSheet)
    }

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireArguments()

    /**
     * Searches only attached children and throws NoSuchElementException when no row contains the
     * text.
     */
    private fun RecyclerView.row(text: String) = (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }

    private fun tap(list: RecyclerView, text: String): Intent? {
        list.row(text).performClick()
        ShadowLooper.idleMainLooper()
        // nextStartedActivity consumes the intent, so a later tap that starts nothing returns null
        // rather than an older intent.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsEachRowWithOccurrenceDates() {
        val list = open()
        assertEquals("Accueil", activity.findViewById<TextView>(R.id.textViewToolbarTitle).text)
        // The expected dates are formatted with the default locale and uppercased as the rows show
        // them.
        val long = DateFormat.getDateInstance(DateFormat.LONG).format(Date(1719835200000)).uppercase()
        val medium = DateFormat.getDateInstance(DateFormat.MEDIUM)
        for (text in listOf("Accueil", "L'accueil est ouvert de 8 h à 20 h.\nLe dimanche de 9 h à 12 h.", "1 rue Principale, Arcachon",
                "accueil5@example.fr", "05 56 00 00 05", "Plan d'accès", "https://example.fr", "Plan du site", long,
                "${medium.format(Date(1720440000000)).uppercase()} - ${medium.format(Date(1720872000000)).uppercase()}", "Jeu de mémoire", "À propos"))
            list.row(text)
    }

    @Test
    fun tapsOpenTheirActionsAndBlankOnesNothing() {
        val list = open("a&b")
        // An address row opens a geo URI with the coordinates and the sheet title as its label.
        assertEquals("geo:44.66,-1.17?q=44.66,-1.17(Accueil)", tap(list, "Résidence Les Pins")!!.data.toString())
        assertEquals("accueil5@example.fr", tap(list, "accueil5@example.fr")!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("tel:05 56 00 00 05", tap(list, "05 56 00 00 05")!!.data.toString())
        // Rows without an address, without a number, and the rule row start nothing.
        assertEquals(listOf(null, null, null), listOf("Sans adresse", "Sans numéro", "Règlement").map { tap(list, it) })
        assertEquals(Intent.ACTION_VIEW, tap(list, "Plan d'accès")!!.action)
        tap(list, "https://example.fr")
        // The client data "a&b" is encoded as a%26b. It joins with ? here, and with & on the next
        // link, which already has a query.
        assertEquals("https://example.fr?client_data=a%26b", top().getString("url"))
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        // The sheet list is looked up again after back rather than reusing the earlier reference.
        tap(activity.findViewById(R.id.recyclerViewSheet), "Plan du site")
        assertEquals("https://example.fr/plan?lang=fr&client_data=a%26b", top().getString("url"))
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        tap(activity.findViewById(R.id.recyclerViewSheet), "À propos")
        assertTrue("À propos" in texts(activity.findViewById<RecyclerView>(R.id.recyclerViewSheet)))
        // "À propos" opens the sheet 5-about on top.
        assertEquals("5-about", top().getString("sheetId"))
    }

    @Test
    fun dividersFollowTheProviderRules() {
        val a = open().adapter as SheetContentAdapter
        with(SheetContentAdapter) {
            assertSame(a.marginDivider, a.getSectionEndDivider(ViewTypeMail, ViewTypePhone))
            assertSame(a.marginDivider, a.getSectionEndDivider(ViewTypeFile, ViewTypeWebsite))
            assertSame(a.greyDivider, a.getSectionEndDivider(ViewTypePhone, ViewTypeFile))
            assertNull(a.getFirstDivider(ViewTypeHeader))
            assertSame(a.marginDivider, a.getLastDivider(ViewTypeSection))
            assertSame(a.greyDivider, a.getItemDivider(ViewTypeMail))
            // After setItems with an empty list and true, a mail item takes the sheet-end divider
            // instead of the grey one.
            a.setItems(listOf(), true)
            assertSame(a.sheetEndDivider, a.getItemDivider(ViewTypeMail))
        }
    }
}

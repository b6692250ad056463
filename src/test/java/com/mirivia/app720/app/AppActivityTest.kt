/*
 * Robolectric tests of AppActivity run on the local API data. Each test opens the app and acts
 * through the drawer menu, the toolbar actions, new intents or back presses. It then checks the
 * top fragment, the title, which items are visible or the intent that was started. Stored data and
 * preferences are changed inside write blocks during a test, so the screen's reaction to the
 * change can be checked.
 */
package com.mirivia.app720.app

import android.Manifest.permission.CAMERA
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.view.Gravity.START
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.app.features.favorites.FavoritesFragment
import com.mirivia.app720.app.features.login.LoginFragment
import com.mirivia.app720.app.features.qrcode.QRCodeReaderFragment
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.app.features.wall.WallFragment
import com.mirivia.app720.app.features.widgets.WidgetsFragment
import com.mirivia.app720.app.screen.ShareableScreen
import com.mirivia.app720.apps.AppsActivity
import com.mirivia.app720.base.AppConstants.REQUEST_CODE_CAMERA
import com.mirivia.app720.navigation.link.types.LinkTypes
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R
import data.realm.core.model.CartItem
import data.realm.core.model.Event
import data.realm.core.model.SurveyQuestion
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(AppTestRunner::class)
class AppActivityTest {
    /**
     * Plain fragment that counts its share calls, so the share action can be checked against
     * whatever ShareableScreen is on top.
     */
    class Shared : Fragment(), ShareableScreen { var shared = 0; override fun share() { shared++ } }

    /**
     * Message text of the dialog that dialog() returns, read through its shadow.
     */
    private fun text() = shadowOf(dialog()).message.toString()

    @Test
    fun opensOnHomeTabsWithNameAndColours() {
        val a = openApp().get()
        val home = a.top() as WidgetsFragment
        assertEquals(listOf(WallFragment::class, FavoritesFragment::class), home.childFragmentManager.fragments.map { it::class })
        assertEquals("Hôtel Les Mimosas", a.title())
        val bar = a.findViewById<View>(R.id.toolbar).background as ColorDrawable
        val title = a.findViewById<TextView>(R.id.textViewToolbarTitle)
        assertEquals(listOf(Color.parseColor("#E0A800"), Color.WHITE), listOf(bar.color, title.currentTextColor))
        a.write { a.getPreferences().headerStyle = "light" }
        // With headerStyle set to light, the bar and status bar are expected white and the title
        // black, replacing the app colour and the white title.
        assertEquals(listOf(Color.WHITE, Color.BLACK, Color.WHITE), listOf(bar.color, title.currentTextColor, a.window.statusBarColor))
    }

    @Test
    fun drawerItemsShowWithTheirDataAndOpenTheirTargets() {
        val a = openApp().get()
        val m = a.drawer()
        fun pick(id: Int) = a.go { m.performIdentifierAction(id, 0) }
        assertEquals("Hôtel Les Mimosas", m.findItem(R.id.menu_establishment).title)
        // Expected visibility with the fixture: share, info, survey and game results are shown,
        // while language and user info are hidden.
        assertEquals(listOf(true, true, true, true, false, false), m.shown(R.id.share_app, R.id.info_app, R.id.menu_survey,
            R.id.menu_game_results, R.id.menu_lang, R.id.show_user_info))
        for ((id, title) in listOf(R.id.info_app to R.string.menu_info_app, R.id.menu_survey to R.string.menu_survey,
                R.id.menu_game_results to R.string.menu_game_results, R.id.mentions_legals to R.string.legal_notice)) {
            pick(id)
            assertEquals(a.getString(title), a.title())
        }
        // Signing in through LoginFragment is what the test needs before the user info item opens
        // UserFragment.
        pick(R.id.menu_user)
        val login = (a.top() as LoginFragment).requireView()
        login.findViewById<EditText>(R.id.editTextEmail).setText("ana@example.fr")
        login.findViewById<EditText>(R.id.editTextPassword).setText("x")
        a.go { login.findViewById<Button>(R.id.buttonSignIn).performClick() }
        assertTrue(pick(R.id.show_user_info) is UserFragment)
        pick(R.id.menu_ask_account_info)
        // The account-info dialog is expected to quote the email used to sign in.
        assertTrue(text().contains("ana@example.fr"))
        pick(R.id.menu_delete_my_account)
        a.go { dialog().getButton(BUTTON_POSITIVE).performClick() }
        // Confirming account deletion is expected to hide the user info item again.
        assertFalse(m.findItem(R.id.show_user_info).isVisible)
        pick(R.id.share_app)
        // Sharing starts a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, a.started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        pick(R.id.report_bug)
        assertTrue("version 624 " in a.started()!!.getStringExtra(Intent.EXTRA_TEXT)!!)
        a.write {
            it.delete(SurveyQuestion::class.java)
            a.database.sheetDao.games().findAll().deleteAllFromRealm()
            a.getPreferences().languages.add("en")
        }
        // With no survey questions and no games, the survey and game results items hide, and a
        // second language makes the language item appear.
        assertEquals(listOf(false, false, true), m.shown(R.id.menu_survey, R.id.menu_game_results, R.id.menu_lang))
        pick(R.id.menu_change_establishment)
        assertEquals(AppsActivity::class.java.name, a.started()!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun toolbarActionsShowPerScreenAndAct() {
        val a = openApp().get()
        val m = a.actions()
        val ids = intArrayOf(R.id.action_search, R.id.action_cart, R.id.action_call, R.id.action_qrcode, R.id.action_share)
        // On the home tabs, search, call and QR code are shown, while cart and share are hidden.
        assertEquals(listOf(true, false, true, true, false), m.shown(*ids))
        m.performIdentifierAction(R.id.action_call, 0)
        assertEquals(Uri.parse("tel:04 93 00 00 01"), a.started()!!.data)
        m.performIdentifierAction(R.id.action_qrcode, 0)
        // Without camera permission the QR action only requests it, leaving the home tabs on top.
        assertEquals(REQUEST_CODE_CAMERA, shadowOf(a).lastRequestedPermission.requestCode)
        assertTrue(a.top() is WidgetsFragment)
        shadowOf(a.application).grantPermissions(CAMERA)
        assertTrue(a.go { a.onRequestPermissionsResult(REQUEST_CODE_CAMERA, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED)) } is QRCodeReaderFragment)
        a.write {
            a.getPreferences().isCartEnabled = true
            for (q in 2..3) it.copyToRealmOrUpdate(CartItem().apply { id = "c$q"; quantity = q })
        }
        a.go { AppNavigator.openSheet(a, "1-piscine", null) }
        // On a sheet with the cart enabled, only search and cart stay visible.
        assertEquals(listOf(true, true, false, false, false), m.shown(*ids))
        val cart = m.findItem(R.id.action_cart).actionView!!
        // The badge sums the quantities of the stored cart items: 2 + 3 = 5.
        assertEquals("5", cart.findViewById<TextView>(R.id.notif_count).text.toString())
        a.go { cart.performClick() }
        assertEquals(a.getString(R.string.action_cart), a.title())
        assertTrue(a.go { m.performIdentifierAction(R.id.action_search, 0) } is SearchFragment)
        assertEquals(View.VISIBLE, a.findViewById<SearchView>(R.id.searchViewToolbarSearch).visibility)
        val shared = Shared()
        a.go { AppNavigator.show(a, shared) }
        m.performIdentifierAction(R.id.action_share, 0)
        // The share action calls share once on the ShareableScreen shown on top.
        assertEquals(1, shared.shared)
    }

    @Test
    fun linksOpenTheirTargetOrWaitForTheNextUpdate() {
        installApp()
        val c = openApp(AppActivity.createIntent(RuntimeEnvironment.getApplication(), LinkTypes.sheet(), "1-piscine"))
        val a = c.get()
        fun link(type: String, value: String?) = c.newIntent(AppActivity.createIntent(a, type, value)).also { idle() }
        assertTrue(a.top() is SheetFragment)
        link(LinkTypes.category(), "1-plages")
        assertEquals("Plages", a.title())
        link(LinkTypes.survey(), null)
        assertEquals(a.getString(R.string.menu_survey), a.title())
        assertNull(a.getPendingLink())
        // With the sheets deleted and the survey turned off, each following link is expected to be
        // held as pending rather than opened.
        a.write { it.delete(Sheet::class.java); a.getPreferences().isSurveyEnabled = false }
        for (l in listOf(LinkTypes.sheet() to "1-reception", LinkTypes.survey() to null, LinkTypes.event() to "1-event")) {
            link(l.first, l.second)
            // Each new link replaces the pending one, which is held as a pair of type and value.
            assertEquals(l, a.getPendingLink())
        }
        val depth = a.supportFragmentManager.backStackEntryCount
        // The event's end is pushed to the latest possible date before the update, after which its
        // pending link is expected to open.
        a.write { it.where(Event::class.java).findFirst()!!.dateEnd = Date(Long.MAX_VALUE) }
        a.go { a.onAppUpdateStateChanged(AppUpdateState.SUCCESS_UPDATE, 0) }
        // A successful update opens the pending event as one more back stack entry and clears the
        // pending link.
        assertEquals(depth + 1, a.supportFragmentManager.backStackEntryCount)
        assertEquals("Soirée jazz sur la terrasse", a.title())
        assertNull(a.getPendingLink())
        // Payment deep links show a dialog, with the success message for paid and the error
        // message for failed.
        c.newIntent(Intent().setData(Uri.parse("app720://payment?status=paid")))
        assertEquals(a.getString(R.string.payment_success), text())
        c.newIntent(Intent().setData(Uri.parse("app720://payment?status=failed")))
        assertEquals(a.getString(R.string.error), text())
    }

    @Test
    fun backClosesDrawerReturnsToFirstTabPopsThenOffersToLeave() {
        val a = openApp().get()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        a.go { drawer.openDrawer(START) }
        // The first back press only closes the open drawer.
        a.go { a.onBackPressed() }
        assertFalse(drawer.isDrawerOpen(START))
        val home = a.top() as WidgetsFragment
        val pager = home.requireView().findViewById<ViewPager>(R.id.viewPagerWidgets)
        pager.currentItem = 1
        a.onBackPressed()
        // On home, back first returns the pager to tab 0.
        assertEquals(0, pager.currentItem)
        AppNavigator.openSheet(a, "1-piscine", null)
        AppNavigator.openCategory(a, "1-plages")
        idle()
        assertTrue(a.go { a.onBackPressed() } is SheetFragment)
        // The next press pops back to the very same home fragment instance.
        assertSame(home, a.go { a.onBackPressed() })
        a.onBackPressed()
        // Back on home asks for confirmation, and accepting it starts AppsActivity and finishes
        // this activity.
        a.go { dialog().getButton(BUTTON_POSITIVE).performClick() }
        assertEquals(AppsActivity::class.java.name, a.started()!!.component!!.className)
        assertTrue(a.isFinishing)
    }
}

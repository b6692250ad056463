/*
 * Tests the apps screen against the local API. The areas covered are catalogue sync with its
 * dialogs and later incremental syncs, a timer tick while the catalogue request is still open, the
 * recent and distance-sorted lists, search by text and by code, opening an app through its dialog
 * or directly, and the exit prompt. Most tests start from synced(), which waits for the four
 * catalogue apps. Private fields of the lifecycle observer, the lifecycle registry and the
 * ViewModel factory are reached by reflection.
 */
package com.mirivia.app720.apps

import android.Manifest
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.Resource
import androidx.test.core.app.ApplicationProvider
import app.download.AppPreferenceQueries
import app.download.AppQueries
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.field
import com.mirivia.app720.apps.AppsTestSupport.HeldApi
import com.mirivia.app720.apps.AppsTestSupport.apps
import com.mirivia.app720.apps.AppsTestSupport.dialog
import com.mirivia.app720.apps.AppsTestSupport.idleUntil
import com.mirivia.app720.apps.AppsTestSupport.list
import com.mirivia.app720.apps.AppsTestSupport.synced
import com.mirivia.app720.apps.AppsTestSupport.title
import com.mirivia.app720.network.ApiSettings
import com.mirivia.tribe_bnb.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.TimerTask
import java.util.concurrent.Future

@RunWith(AppTestRunner::class)
class AppsActivityTest {
    @Test
    fun syncFetchesAllWithDialogThenOnlyWhatChanged() {
        val c = synced()
        val a = c.get()
        // The first sync shows exactly these two dialogs, in this order.
        val titles = ShadowDialog.getShownDialogs().map { title(it as MaterialDialog) }
        assertEquals(listOf("Téléchargement des applications", "Enregistrement des données"), titles)
        assertTrue(a.updateStore.lastUpdateTime > 1700000400)
        val realm = a.realmManager.realm
        fun name(id: Long) = AppQueries.queryAppById(realm, id).findFirst()!!.name
        // All four names are overwritten locally to see which ones the next sync restores.
        realm.executeTransaction { for (id in 1L..4L) AppQueries.queryAppById(it, id).findFirst()!!.name = "x" }
        // An earlier update time makes the next sync ask only for apps changed after it: app 4 is
        // renamed back, while app 3 keeps "x".
        a.updateStore.lastUpdateTime = 1700000250
        // The restart cycle starts a new sync. The test then waits until the update time has moved
        // past the bound again.
        c.pause().stop().restart().start().resume()
        idleUntil { a.updateStore.lastUpdateTime > 1700000400 }
        assertEquals("x", name(3))
        assertEquals("Chambres d'hôtes La Roseraie", name(4))
        // The incremental sync shows no further dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun aTickWhileTheCatalogueIsOnItsWayLetsItFinish() {
        // Requests ending in /apps wait on the gate, so the catalogue request stays in flight.
        val api = HeldApi(AppTestRunner.server.url, "/apps")
        System.setProperty(ApiSettings.PROPERTY, api.url)
        val a = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        // The Apps360UpdateLifecycle observer is found in LifecycleRegistry's private observer
        // map. single() fails unless exactly one is registered.
        val observers = field(LifecycleRegistry::class.java, "mObserverMap").get(a.lifecycle) as Iterable<Map.Entry<Any, Any>>
        val lifecycle = observers.map { it.key }.filterIsInstance<Apps360UpdateLifecycle>().single()
        val request = { field(Apps360UpdateLifecycle::class.java, "downloadRequest").get(lifecycle) as Future<*>? }
        idleUntil { request() != null }
        val first = request()
        (field(Apps360UpdateLifecycle::class.java, "updateTimerTask").get(lifecycle) as TimerTask).run()
        api.gate.countDown()
        idleUntil { apps(a).size == 4 }
        // The tick must neither cancel nor replace the pending request.
        assertTrue(first === request() && !first!!.isCancelled)
    }

    @Test
    fun listsRecentThenAllByDistance() {
        // Clears the static factory instance held by AndroidViewModelFactory, so this test gets a
        // new one.
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance").set(null, null)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Sets the device's last known location, which the distance ordering uses.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 46.2; longitude = 6.14 })
        val a = synced().get()
        a.realmManager.realm.executeTransaction {
            // A history time puts app 2 among the recent apps, and app 3 loses its longitude.
            AppQueries.queryAppById(it, 2).findFirst()!!.historyTime = 5
            AppQueries.queryAppById(it, 3).findFirst()!!.longitude = null
        }
        // Seven items: the two header strings, the recent list as a single item, and the four
        // apps.
        idleUntil { (list(a).adapter as AppsAdapter).itemCount == 7 }
        val items = (list(a).adapter as AppsAdapter).items!!
        assertEquals(listOf("Récents", "Tous les établissements"), items.filterIsInstance<String>())
        assertEquals(listOf(2L), (items[1] as List<*>).map { (it as app.model.App).id })
        // App 3, which has no longitude, comes last in the full list.
        assertEquals(listOf(2L, 1L, 4L, 3L), apps(a))
        // holder takes an adapter position: 3 is the first app under the second header, app 2,
        // which shows a distance in km.
        val card = holder(a, 3).findViewById<TextView>(R.id.textViewAppDistance)
        assertEquals(View.VISIBLE, card.visibility)
        assertTrue(card.text.endsWith(" km"))
    }

    @Test
    fun searchFindsByTextAndCodeOnlyAppsByCodeOnSubmit() {
        val a = synced().get()
        val search = a.findViewById<SearchView>(R.id.searchView)
        fun find(q: String, submit: Boolean = false): List<Long> {
            search.setQuery(q, submit)
            // ViewModelProvider(a) returns the activity's existing AppsViewModel, and the wait
            // ends when its result is Success.
            idleUntil { ViewModelProvider(a).get(AppsViewModel::class.java).result.value is Resource.Success }
            return apps(a)
        }
        assertEquals(listOf(1L), find("mimosas"))
        // A trailing space, a missing accent and a postal code still match.
        assertEquals(listOf(2L), find("annecy "))
        assertEquals(listOf(3L), find("riviere"))
        assertEquals(listOf(4L), find("35000"))
        // App 5 is found by its code only when the query is submitted.
        assertEquals(listOf<Long>(), find("PINS2024"))
        assertEquals(listOf(5L), find("PINS2024", true))
        // A submitted unknown code gives no apps and shows the empty message.
        assertEquals(listOf<Long>(), find("zzz", true))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.textViewNoAppsFound).visibility)
    }

    @Test
    fun opensByDialogInstallOrDirectlyAndNeedsANetwork() {
        val c = synced()
        val a = c.get()
        click(a, 4)
        assertEquals("Chambres d'hôtes La Roseraie", title(dialog()))
        // App 4's dialog shows no negative button.
        assertFalse(dialog()!!.getButton(BUTTON_NEGATIVE).isShown)
        val network = a.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val cm = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        // With no active network, confirming the dialog shows "Pas de connexion" instead of
        // opening the app.
        cm.setActiveNetworkInfo(null)
        click(a, 1)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Pas de connexion", title(dialog()))
        cm.setActiveNetworkInfo(network)
        click(a, 1)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // With the network back, confirming installs the app, starts AppActivity and finishes this
        // screen.
        idleUntil { a.isFinishing }
        assertEquals(AppActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val realm = a.realmManager.realm
        // Opening the app counts once in its preferences and sets its history time.
        assertEquals(1, AppPreferenceQueries.queryAppPreferenceByAppId(realm, 1).findFirst()!!.openedCount)
        assertTrue(AppQueries.queryAppById(realm, 1).findFirst()!!.historyTime > 0)
        val again = synced().get()
        idleUntil { (list(again).adapter as AppsAdapter).items!![0] == "Récents" }
        // A new apps screen lists the app as recent. Clicking it starts AppActivity without
        // showing a new dialog.
        val before = dialog()
        click(again, 1)
        assertTrue(before === dialog())
        assertEquals(AppActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    private fun click(a: AppsActivity, id: Long) {
        // Finds the app's adapter position, then scrolls there so its holder gets bound.
        val p = (list(a).adapter as AppsAdapter).items!!.indexOfFirst { it is app.model.App && it.id == id }
        list(a).scrollToPosition(p)
        holder(a, p).performClick()
    }

    private fun holder(a: AppsActivity, p: Int): View {
        idleUntil { list(a).findViewHolderForAdapterPosition(p) != null }
        return list(a).findViewHolderForAdapterPosition(p)!!.itemView
    }

    @Test
    fun backAsksBeforeLeaving() {
        val a = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        // Back first shows the exit dialog. Only its positive button finishes the activity.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals("Quitter l'application", title(dialog()))
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
    }
}

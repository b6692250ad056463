/*
 * Shared Robolectric helpers. They drain the main looper, poll until a condition yields a value,
 * install app 1 through AppsActivity and launch AppActivity on the intent it produces. They also
 * read that activity's top fragment, title, menus and latest dialog.
 */
package com.mirivia.app720.app

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.model.App
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.apps.AppsActivity
import com.mirivia.tribe_bnb.R
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Idles the main looper n times with a 20 ms sleep between rounds, so background work can post its
 * results. The default of 3 rounds is about 60 ms.
 */
fun idle(n: Int = 3) = repeat(n) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

fun <T> waitFor(f: () -> T?): T {
    // Makes at most 300 rounds, about 6 s of sleeps, and returns the first non-null result of f.
    // If none comes, it fails with an AssertionError.
    repeat(300) { ShadowLooper.idleMainLooper(); f()?.let { return it }; Thread.sleep(20) }
    throw AssertionError("timeout")
}

/** Installs app 1 as AppsActivity does; returns the intent it starts. */
fun installApp(): Intent {
    val apps = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
    val app = waitFor { apps.database.realm.where(App::class.java).equalTo("id", 1L).findFirst() }
    apps.installApp(app.urls.toList(), 1L, false, app.name)
    // The intent is read only after AppsActivity is finishing, when installApp has started the
    // next activity.
    waitFor { apps.isFinishing.takeIf { it } }
    return shadowOf(apps).nextStartedActivity
}

fun openApp(intent: Intent = installApp()) =
    Robolectric.buildActivity(AppActivity::class.java, intent).setup().also { idle(10) }

fun AppActivity.top() = supportFragmentManager.findFragmentById(R.id.fragment_container)
fun AppActivity.title() = findViewById<TextView>(R.id.textViewToolbarTitle).text.toString()
fun AppActivity.drawer(): Menu = findViewById<NavigationView>(R.id.navigationView).menu
fun AppActivity.actions(): Menu = findViewById<Toolbar>(R.id.toolbar).menu
fun AppActivity.started(): Intent? = shadowOf(this).nextStartedActivity
/**
 * The idle after the transaction lets change listeners refresh the screen before the caller
 * asserts.
 */
fun AppActivity.write(f: (Realm) -> Unit) = database.realm.executeTransaction(f).also { idle() }
/**
 * Returns the fragment in the container only after the navigation has settled.
 */
fun AppActivity.go(f: () -> Unit) = f().let { idle(); top() }
fun Menu.shown(vararg ids: Int) = ids.map { findItem(it).isVisible }
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/*
 * Runs the app under Robolectric so its screens can be looked at. It starts AppsActivity, and when
 * the app property holds an id it simulates the card click, accepts the confirmation and builds
 * the started AppActivity from its intent. After each step settle lets queued work finish, and
 * show then prints the visible text of each screen and saves a PNG of it.
 */
package com.mirivia.app720

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.apps.AppsActivity
import com.mirivia.app720.apps.AppsAdapter
import com.mirivia.tribe_bnb.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (see README): the host's part only. Robolectric creates AppApplication and
 * launches AppsActivity as a device would; with -Dapp=<id> the app is opened as a tap on its card
 * does. Prints the screen's visible text and writes target/screen-*.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        var activity: Activity = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        settle()
        val appId = System.getProperty("app")?.toLong()
        if (appId != null) {
            (activity.findViewById<RecyclerView>(R.id.recyclerViewApps).adapter as AppsAdapter).onAppClick(appId)
            // Settles after the click, then presses the positive button only if the latest dialog
            // is an AlertDialog, skipping this step for any other dialog or none.
            settle()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            settle()
            // Null when the click started nothing, in which case the apps activity stays the one
            // shown, under the app-id name.
            shadowOf(activity).nextStartedActivity?.let {
                activity = Robolectric.buildActivity(AppActivity::class.java, it).setup().get()
                settle()
            }
        }
        show(activity.window.decorView, if (appId == null) "apps" else "app-$appId")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { show(it.window!!.decorView, "dialog") }
    }

    /**
     * 60 rounds of running queued main-thread work followed by a 50 ms sleep, about three seconds,
     * give work on other threads time to post back.
     */
    private fun settle() = repeat(60) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }

    private fun show(root: View, name: String) {
        println("---- $name ----")
        printText(root)
        // The view must already be laid out, because a bitmap needs a width and height above zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun printText(view: View) {
        // A hidden view skips its whole subtree, and text is printed depth-first in child order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}

/*
 * Robolectric tests of the floating audio player. playThenLeave opens the downloaded app and gives
 * ShadowMediaPlayer a 60000 ms duration for the audio file's path. It then starts the file from
 * its sheet row and presses back so the floating view appears. The tests use that view for
 * play/pause, for closing, for drags that snap it to either side of its parent, and for a tap on
 * the title that reopens the item. An idle() call follows each step because navigation and view
 * updates are posted to the main looper.
 */
package com.mirivia.app720.app.features

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadQueries
import app.model.Download
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.audio.FloatingAudioView
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState
import com.mirivia.app720.app.features.sheet.ItemFragment
import com.mirivia.tribe_bnb.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class FloatingAudioTest {
    private lateinit var activity: AppActivity
    private lateinit var view: FloatingAudioView
    /**
     * Three passes of the main looper let work that was posted by earlier posted work run as well.
     */
    private fun idle() = repeat(3) { ShadowLooper.idleMainLooper() }
    /**
     * The player state is read through the activity's audio controller, and the !! fails the test
     * if there is no controller yet.
     */
    private fun state() = activity.getAudioController()!!.mediaPlayerManager.state
    private fun <T : View> find(id: Int) = view.findViewById<T>(id)

    private fun playThenLeave() {
        activity = openApp(downloaded = true)
        val path = DownloadQueries.queryDownloadByType(activity.database.realm, Download.filesType(), "1-audio").findFirst()!!.path
        // ShadowMediaPlayer only knows data sources that were registered. MediaInfo(60000, 0)
        // gives this exact path a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(60000, 0))
        AppNavigator.openSheet(activity, "1-audio", null)
        idle()
        val files = activity.findViewById<RecyclerView>(R.id.recyclerViewSheet)
        (0 until files.childCount).map { files.getChildAt(it) }.first { "Ambiance des cigales" in texts(it) }.performClick()
        idle()
        view = activity.findViewById(R.id.floatingAudioView)
        // While the sheet that started playback is on screen, the floating view stays hidden. It
        // shows only after back is pressed.
        assertEquals(AudioState.STARTED to View.GONE, state() to view.visibility)
        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun showsThePlayingItemWithPlayPauseAndClose() {
        playThenLeave()
        assertTrue("Visite sonore" in texts(view))
        val playPause = find<ImageView>(R.id.imageViewPlayPause)
        playPause.performClick()
        assertEquals(AudioState.PAUSED to view.drawablePlay, state() to playPause.drawable)
        playPause.performClick()
        assertEquals(AudioState.STARTED to view.drawablePause, state() to playPause.drawable)
        // Opening a different sheet leaves the floating player visible.
        AppNavigator.openSheet(activity, "1-about", null)
        idle()
        assertEquals(View.VISIBLE, view.visibility)
        find<View>(R.id.imageViewCloseAudio).performClick()
        assertEquals(AudioState.STOPPED to View.GONE, state() to view.visibility)
    }

    @Test
    fun dragSnapsToTheNearerSideAndATapOnTheTitleOpensTheItem() {
        playThenLeave()
        val title = find<View>(R.id.textViewAudioTitle)
        // This is the title's horizontal centre in the floating view's coordinates. The drags
        // below press there so that the press lands on the title.
        val x = title.left + title.width / 2f
        fun touch(action: Int, x: Float, y: Float = 300f) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        fun drag(to: Float): Pair<Float, Boolean> {
            touch(MotionEvent.ACTION_DOWN, x)
            touch(MotionEvent.ACTION_UP, to)
            idle()
            return view.x to (find<View>(R.id.imageViewPlayPause).left < find<View>(R.id.imageViewCloseAudio).left)
        }
        touch(MotionEvent.ACTION_DOWN, view.x + x, view.y + 10)
        touch(MotionEvent.ACTION_MOVE, x + 100)
        idle()
        assertEquals(100f, view.x)
        // Releasing at x 20 puts the view in the left half, so it snaps to 0. Play/pause is then
        // not left of close.
        assertEquals(0f to false, drag(20f))
        val width = (view.parent as View).width
        // Releasing 10 px from the right edge snaps the view flush right, at parent width minus
        // view width. Play/pause then comes before close.
        assertEquals(width - view.width.toFloat() to true, drag(width - 10f))
        assertEquals(0f to false, drag(20f))
        // A press and release at the same point, with no movement, counts as a tap on the title.
        // It opens the item fragment and hides the floating view.
        drag(x)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ItemFragment)
        assertEquals(View.GONE, view.visibility)
    }
}

/*
 * Tests MemoryFragment through its countdown, flips, matches, win, replay and reopening. Time is
 * moved by hand: the first open() pauses the Choreographer, so animations advance only through
 * idle(ms), which steps the main looper in 10 ms slices. The cards are read from the fragment's
 * private cards array by reflection. The score is checked both on the count label and on the sheet
 * row in the database, which the game updates.
 */
package com.mirivia.app720.app.features

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.model.Download
import com.github.jinatonic.confetti.ConfettiView
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.game.GameFragment.GameState
import com.mirivia.app720.app.features.memory.MemoryCard
import com.mirivia.app720.app.features.memory.MemoryFragment
import com.mirivia.tribe_bnb.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(AppTestRunner::class)
class MemoryGameTest {
    private lateinit var activity: AppActivity
    private fun game() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MemoryFragment
    private fun view(id: Int) = game().requireView().findViewById<View>(id)
    /**
     * Returns the text after ": " in the first TextView under the count view. For example, a label
     * ending in ": 2" gives "2".
     */
    private fun count() = texts(view(R.id.textViewCount))[0].substringAfter(": ")
    private fun sheet() = activity.database.sheetDao.findById("1-memory")!!
    private fun cards() = (field(MemoryFragment::class.java, "cards").get(game()) as Array<MemoryCard>).toList()
    /**
     * Steps ms/10 + 1 slices of 10 ms. So idle(400) advances 410 ms, and idle(1) still advances 10
     * ms.
     */
    private fun idle(ms: Int) = repeat(ms / 10 + 1) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L)) }
    private fun tap(card: MemoryCard) = card.memoryCard.performClick().also { idle(1) }

    private fun open(): List<MemoryCard> {
        // Only the first call opens the app and pauses frames. Later calls reuse the same
        // activity, so reopening the sheet sees the state that was saved.
        if (!::activity.isInitialized) {
            activity = openApp(downloaded = true)
            // With frames paused, animators move only when the looper clock moves, which makes the
            // alpha checks below deterministic.
            ShadowChoreographer.setPaused(true)
        }
        AppNavigator.openSheet(activity, "1-memory", null)
        ShadowLooper.idleMainLooper()
        return cards()
    }

    private fun back() = activity.onBackPressed().also { idle(100) }

    @Test
    fun sixCardsOnASquareBoardShownDuringTheCountdownAndAfterComingBack() {
        val cards = open()
        val rows = view(R.id.linearlayoutMemories) as ViewGroup
        // The six cards form two rows of three, and the third row holds none.
        assertEquals(listOf(3, 3, 0), (0 until rows.childCount).map { (rows.getChildAt(it) as ViewGroup).childCount })
        idle(400)
        // During the countdown every card shows its front at full alpha and hides its back.
        assertTrue(cards.all { it.isFlipped && it.viewFront!!.alpha == 1f && it.viewBack!!.alpha == 0f })
        tap(cards[0])
        assertEquals(GameState.INPROCESS, game().gameState)
        // After the countdown every card is face down and the state is PLAY.
        idle(5000)
        assertTrue(cards.none { it.isFlipped || it.viewFront!!.alpha != 0f })
        assertEquals(GameState.PLAY, game().gameState)
        AppNavigator.openSheet(activity, "1-about", null)
        idle(100)
        back()
        // Coming back rebuilds a board of six cards.
        assertEquals(6, cards().size)
    }

    @Test
    fun openedBeforeItsImagesAreDownloadedShowsNoBoard() {
        activity = openApp()
        // Every games-type download is marked as not downloaded, so the fragment has no images and
        // builds no cards.
        activity.database.realm.executeTransaction { r -> r.where(Download::class.java).equalTo("type", Download.gamesType()).findAll().forEach { it.isDownloaded = false } }
        AppNavigator.openSheet(activity, "1-memory", null)
        ShadowLooper.idleMainLooper()
        assertTrue(cards().isEmpty() && (view(R.id.linearlayoutMemories) as ViewGroup).childCount == 0)
    }

    @Test
    fun pairsStayUpAndOthersFlipBack() {
        val cards = open()
        // 5100 ms goes past the countdown, so taps are accepted.
        idle(5100)
        // Takes the two cards that share the first card's path. The destructuring throws if fewer
        // than two match.
        val (a, b) = cards.filter { it.path == cards[0].path }
        val other = cards.first { it.path != a.path }
        tap(a)
        tap(other)
        tap(b)
        // A third tap while two unmatched cards are face up is ignored, so b stays down. Each
        // completed pair of taps adds one to the count, whether it matches or not.
        assertTrue(a.isFlipped && other.isFlipped && !b.isFlipped)
        assertEquals("1", count())
        // 500 ms lets the unmatched pair turn back.
        idle(500)
        assertFalse(a.isFlipped || other.isFlipped)
        tap(a)
        tap(b)
        idle(600)
        assertTrue(a.isFlipped && b.isFlipped)
        assertEquals("2", count())
        assertEquals(2, sheet().score)
    }

    @Test
    fun winningSavesTheGameReplayStartsAgainAndReopeningShowsTheResult() {
        fun win(cards: List<MemoryCard>) {
            idle(5100)
            // Tapping the two cards of each path in turn matches all three pairs with no miss, so
            // the score is 3.
            cards.groupBy { it.path }.values.forEach { (x, y) -> tap(x); tap(y) }
            assertEquals(GameState.WIN_OR_LOOSE, game().gameState)
            // Winning marks the sheet finished and writes a progress image file.
            assertTrue(sheet().run { isFinished && score == 3 && File(progressImagePath).isFile })
        }
        val cards = open()
        win(cards)
        idle(450)
        // After the win a ConfettiView has been added as the last child of the game layout.
        assertTrue((view(R.id.relativeLayoutMemory) as ViewGroup).run { getChildAt(childCount - 1) is ConfettiView })
        view(R.id.floatingActionButtonReplay).performClick()
        // Replay clears the finished flag at once.
        assertFalse(sheet().isFinished)
        // 900 ms lets the restart reach the countdown, with every card face up, none matched and a
        // count of 0.
        idle(900)
        assertEquals(GameState.INPROCESS, game().gameState)
        assertTrue(cards.all { it.isFlipped && !it.isMatched } && count() == "0")
        win(cards)
        back()
        open()
        assertEquals("3", count())
        // A finished game reopens with the saved score, with the progress image as the board
        // background, and with every card invisible.
        assertTrue(view(R.id.linearlayoutMemories).background is BitmapDrawable && cards().all { it.memoryCard.visibility == View.INVISIBLE })
    }
}

/*
 * Runs a card-matching memory game for the current sheet. Each downloaded image of the sheet gives
 * a pair of cards, laid out in a roughly square grid. A round first shows every card face up under
 * a countdown, then turns them down and lets the player flip two at a time. A matching pair stays
 * up; a mismatch flips back after a short lock, and each pair counts as a move saved to the sheet
 * repository. When all cards match, the board is snapshotted, the win is stored and confetti
 * plays. Click listeners and runnables posted on one Handler share firstCard, secondCard, busy and
 * gameState.
 */
package com.mirivia.app720.app.features.memory

import android.animation.Animator
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.download.DownloadQueries
import app.download.DownloadHelper
import app.model.Download
import com.mirivia.app720.app.features.game.GameFragment
import com.mirivia.app720.app.features.game.GameFragment.GameState
import com.mirivia.app720.util.DimensionUtils
import com.mirivia.tribe_bnb.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.jinatonic.confetti.CommonConfetti
import kotlinx.android.synthetic.main.fragment_memory.*
import java.util.Collections
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Implements AnimatorListener only to chain the countdown fade-ins; onAnimationEnd is the only
 * callback that does work.
 */
class MemoryFragment : GameFragment(), Animator.AnimatorListener {

    /**
     * Holds one card per entry of cardPaths. It is empty when there is no sheet or no download,
     * and otherwise onViewCreated fills every slot, which the many !! reads below rely on.
     */
    private var cards: Array<MemoryCard?> = arrayOfNulls(0)
    private var firstCard: MemoryCard? = null // the first card flipped
    private var secondCard: MemoryCard? = null // the second card flipped
    /**
     * Starts at MEMORY_GAME_DELAY_DISPLAY in startRound and is decremented in onAnimationEnd.
     */
    private var countdown = 0 // countdown when the game start
    var moveCount = 0 // the number of turn to complete the game

    /**
     * True while a mismatched pair waits for flipBackRunnable; taps are ignored until it clears.
     */
    private var busy = false // set if the user must wait the flipping cards

    private var countdownAnimation: YoYo.YoYoString? = null
    /**
     * Holds two identical entries per downloaded element, in element order; only shuffled copies
     * are bound to cards.
     */
    private var cardPaths: MutableList<String> = mutableListOf()
    private var handler: Handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_memory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sheet = this.sheet
        if (sheet != null) {
            // INPROCESS keeps card taps inert until a round's countdown ends or the finished state
            // is restored.
            gameState = GameState.INPROCESS
            loadCardPaths()
            firstCard = null
            secondCard = null
            busy = false
            // Sized from the paths just loaded. The grid below has at least as many cells as
            // paths, so every slot gets a card.
            cards = arrayOfNulls(size = cardPaths.size)
            textViewIntroduction!!.text = sheet.introduction
            floatingActionButtonReplay
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Replay only works once a game has ended. During the countdown or play,
                        // the button does nothing.
                        if (gameState == GameState.WIN_OR_LOOSE) {
                            restartGame()
                        }
                    }
                })

            // With none of the images downloaded yet there are no cards, so no board or round.
            if (cardPaths.isEmpty()) return
            val shuffledPaths = cardPaths.shuffled()
            // The grid side is ceil(sqrt(n)): 12 cards give sqrt(12)≈3.46, so 4 columns. The outer
            // loop also runs that many times as rows.
            val numColumns = ceil(x = sqrt(x = shuffledPaths.count().toDouble())).toInt()
            // Subtracts a fixed 46dp and 4dp per column from the screen width, then splits the
            // rest per column. If 46dp is 138px and 4dp is 12px on a 1080px screen with 4 columns,
            // this gives (1080-138-48)/4 = 223px.
            var cardWidth = (DimensionUtils.getScreenWidth(activity = mainActivity) -
                    DimensionUtils.dpToPx(activity = mainActivity, dp = 46.0f) -
                    DimensionUtils.dpToPx(activity = mainActivity, dp = 4.0f) * numColumns) / numColumns
            val maxWidth = DimensionUtils.dpToPx(activity = mainActivity, dp = 90.0f)
            if (cardWidth > maxWidth) {
                cardWidth = maxWidth
            }
            // Keeps a 4:5 card shape in integer pixels, e.g. 223*5/4 = 278.
            val componentHeight = cardWidth * CARD_HEIGHT_FACTOR / CARD_WIDTH_FACTOR
            val backColorDrawable = ColorDrawable(backgroundColor)
            for (row in 0 until numColumns) {
                val rowLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val linearLayout = LinearLayout(mainActivity)
                linearLayout.layoutParams = rowLayoutParams
                linearlayoutMemories!!.addView(linearLayout)

                for (column in 0 until numColumns) {
                    // Indices are row-major. The break ends the last row early: 10 cards in 4
                    // columns leave the third row with indices 8 and 9 only.
                    val index = row * numColumns + column
                    if (index >= cardPaths.count()) {
                        break
                    }
                    val memoryCardData = MemoryCard(
                        mainActivity,
                        layoutInflater.inflate(
                            R.layout.memory_card, linearLayout, false
                        )
                    )
                    // The listener reads the card back through cards[index], using the index
                    // captured for this cell.
                    cards[index] = memoryCardData
                    memoryCardData.imageViewBack.hierarchy
                        .setPlaceholderImage(backColorDrawable)

                    // set the image dimensions
                    val layoutParams =
                        LinearLayout.LayoutParams(cardWidth, componentHeight)
                    memoryCardData.memoryCard.layoutParams = layoutParams

                    // set the placeholder back card color and the image path
                    bindCard(memoryCardData, shuffledPaths[index])

                    // set the onClick action
                    memoryCardData.memoryCard.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Taps count only in PLAY, which hideCountdownRunnable sets, and not
                            // while a mismatch is waiting to flip back.
                            if (gameState == GameState.PLAY && !busy) {
                                // Face-up cards (matched, or already picked this turn) are
                                // ignored. This also stops a second tap on the first card from
                                // pairing it with itself.
                                if (!cards[index]!!.isFlipped) {
                                    if (firstCard == null) {
                                        firstCard = cards[index]
                                        setCardFlipped(
                                            memoryCard = firstCard,
                                            flipped = true
                                        )
                                    } else if (secondCard == null && firstCard != cards[index]) {
                                        secondCard = cards[index]
                                        setCardFlipped(
                                            memoryCard = secondCard,
                                            flipped = true
                                        )
                                    }
                                    // A move is counted once per completed pair, whether or not it
                                    // matches.
                                    if (firstCard != null && secondCard != null) {
                                        moveCount += 1
                                        textViewCount!!.text =
                                            mainActivity.getString(
                                                R.string.number_of_move, moveCount
                                            )
                                        // The repository returns the updated sheet, which replaces
                                        // the fragment's current sheet.
                                        this@MemoryFragment.sheet =
                                            mainActivity
                                                .getRealmInstance()
                                                .getSheetRepository()
                                                .setGameMoveCount(id_sheet = sheetId, moveCount = moveCount)
                                        // Both cards of a pair carry the same path from
                                        // loadCardPaths, so equal paths (ignoring case) mean a
                                        // match.
                                        if (firstCard!!.path.equals(
                                                other = secondCard!!.path,
                                                ignoreCase = true
                                            )
                                        ) {
                                            firstCard!!.isMatched = true
                                            secondCard!!.isMatched = true
                                            // The game is finished only when every card is
                                            // matched. All slots are non-null here because the
                                            // board was fully built.
                                            var isFinished = true
                                            for (item in cards) {
                                                if (!item!!.isMatched) {
                                                    isFinished = false
                                                    break
                                                }
                                            }
                                            if (isFinished) {
                                                // firstCard and secondCard stay set here. finishGame
                                                // moves the state out of PLAY, so no further taps
                                                // are taken.
                                                finishGame()
                                            } else {
                                                firstCard = null
                                                secondCard = null
                                            }
                                        } else {
                                            // Locks the board for FLIP_BOTH_WAIT_MS (500 ms) so
                                            // both mismatched faces stay visible before
                                            // flipBackRunnable turns them down.
                                            busy = true
                                            handler.postDelayed(
                                                flipBackRunnable,
                                                FLIP_BOTH_WAIT_MS
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    })

                    // add the card into layout
                    linearLayout.addView(memoryCardData.memoryCard)
                }
            }
            // A sheet already won restores its stored score and, if a snapshot path exists, shows
            // that image in place of the cards instead of starting a round.
            if (sheet.isFinished) {
                moveCount = sheet.score
                updateMoveCountText()
                gameState = GameState.WIN_OR_LOOSE
                if (sheet.isFinished && sheet.progressImagePath.isNotEmpty()) {
                    showBackground(sheet.progressImagePath)
                }
            } else {
                startRound()
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * Each fade-in end decrements countdown and starts the next fade-in with this listener. From
     * 5, the text shows 5, 4, 3, 2, 1, 0 one second apart.
     */
    override fun onAnimationEnd(animation: Animator) {
        // The synthetic view can be null once the fragment's view is gone, which ends the chain.
        if (textViewDecompte != null) {
            countdown -= 1
            if (countdown >= 0) {
                textViewDecompte!!.text =
                    countdown.toString()
                countdownAnimation =
                    YoYo.with(Techniques.FadeIn)
                        .duration(RUN_ANIMATION_DURATION)
                        .withListener(this)
                        .playOn(textViewDecompte)
            } else {
                // When the count drops below zero, no new animation starts, so the chain stops and
                // the text is reset to the starting value.
                textViewDecompte!!.text = MEMORY_GAME_DELAY_DISPLAY.toString()
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    // load the shuffled path
    private fun assignShuffledPaths() {
        // Shuffles a copy, so cardPaths keeps its element order for later restarts.
        val shuffledPaths = object : ArrayList<String>(cardPaths) {
            init {
                Collections.shuffle(this)
            }
        }
        // Relies on cards and cardPaths having equal length, which holds because cards was sized
        // from cardPaths. bindCard clears isFlipped on every card.
        for (i in cards.indices) {
            bindCard(memoryCardData = cards[i]!!, cardPath = shuffledPaths[i])
        }
    }

    /**
     * Posted by startRound after turning a played board down. By then bindCard has cleared
     * isFlipped, so this second startRound takes the countdown branch.
     */
    private val restartRunnable = Runnable {
        assignShuffledPaths()
        startRound()
    }

    /**
     * Fires MEMORY_GAME_DELAY_DISPLAY * RUN_FLIP_ANIMATION_DURATION = 5000 ms after the countdown
     * begins. This is the only place that sets PLAY.
     */
    private val hideCountdownRunnable = Runnable {
        flipAllCards(flipped = false)
        textViewDecompte!!.visibility = View.INVISIBLE
        gameState = GameState.PLAY
    }

    /**
     * Runs 500 ms after a mismatch, turns both picks down and releases the busy lock.
     */
    private val flipBackRunnable = Runnable {
        setCardFlipped(memoryCard = firstCard, flipped = false)
        setCardFlipped(memoryCard = secondCard, flipped = false)
        firstCard = null
        secondCard = null
        busy = false
    }

    /**
     * Bursts confetti in backgroundColor from the horizontal centre, 200px above the layout's top,
     * clipped to the layout's own bounds.
     */
    private val confettiRunnable = Runnable {
        val existingParent = relativeLayoutMemory
        val width = existingParent.width
        val height = existingParent.height
        val confetti = CommonConfetti.explosion(relativeLayoutMemory, width / 2, -200, intArrayOf(backgroundColor))
            .getConfettiManager()
        confetti.setNumInitialCount(0)
        confetti.setBound(Rect(0, 0, width, height))
        confetti.setVelocityY(500f, -500f)
        confetti.setEmissionDuration(500)
        // Emitting at 175 per second for 500 ms gives roughly 87 pieces, each living 3 seconds.
        confetti.setEmissionRate(175f)
        confetti.setTTL(3000L)
        confetti.animate()
    }

    // set the background image
    fun showBackground(path: String) {
        // Hides the cards so only the decoded image shows as the board's background.
        hideCards()
        val bitmap = BitmapFactory.decodeFile(path)
        val background = BitmapDrawable(resources, bitmap)
        linearlayoutMemories.background = background
    }

    // reset the view to initial state
    fun resetBoard() {
        // Undoes showBackground by making the cards visible again and putting back a plain white
        // background.
        showCards()
        linearlayoutMemories.setBackgroundColor(Color.WHITE)
    }

    /* hide all the memory cards ; */
    fun hideCards() {
        for (card in cards) {
            card!!.memoryCard.visibility = View.INVISIBLE
        }
    }

    /* show all the memory cards */
    fun showCards() {
        for (card in cards) {
            card!!.memoryCard.visibility = View.VISIBLE
        }
    }

    /**
     * Load the card paths to local variable.
     * By default, the cards are in pairs
     */
    fun loadCardPaths() {
        // Clears the list first, so repeated calls rebuild it instead of appending to it.
        cardPaths.clear()
        val sheet = this.sheet
        val targetList = sheet?.elements
        if (targetList != null) {
            for (element in targetList) {
                val download = DownloadQueries.findDownload(
                    mainActivity.getRealmInstance().getRealm(),
                    Download.gamesType(),
                    sheet!!.id,
                    element.id
                ).findFirst()
                // Elements without a download are skipped, and each found path is added twice to
                // form a pair: 5 elements with 3 downloads give 6 cards.
                if (download != null) {
                    cardPaths.add(download.path)
                    cardPaths.add(download.path)
                }
            }
        }
    }

    // animate the flip card
    fun setCardFlipped(memoryCard: MemoryCard?, flipped: Boolean) {
        // The same two animators are retargeted each time. Showing the face drives frontAnimator
        // on viewBack and backAnimator on viewFront; hiding it swaps the targets.
        if (flipped) {
            memoryCard!!.frontAnimator.setTarget(memoryCard.viewBack)
            memoryCard.backAnimator.setTarget(memoryCard.viewFront)
            memoryCard.frontAnimator.start()
            memoryCard.backAnimator.start()
        } else {
            memoryCard!!.frontAnimator.setTarget(memoryCard.viewFront)
            memoryCard.backAnimator.setTarget(memoryCard.viewBack)
            memoryCard.frontAnimator.start()
            memoryCard.backAnimator.start()
        }
        // The flag changes as the animation starts, not when it ends, so tap checks and startRound
        // see the new side at once.
        memoryCard.isFlipped = flipped
    }

    // flip all cards simultaneously
    fun flipAllCards(flipped: Boolean) {
        for (memoryCardData in cards) {
            setCardFlipped(memoryCard = memoryCardData, flipped = flipped)
        }
    }

    /**
     * Save a snapshot of the board as the sheet's progress image
     */
    fun saveCardsSnapshot() {
        val sheet = mainActivity.getRealmInstance().getSheetRepository().get(id_sheet = sheetId)
        // Reads the sheet fresh by sheetId and saves only when snapshots are enabled and not
        // locked.
        if (sheet != null && sheet.isSnapshotEnabled && !sheet.isSnapshotLocked) {
            for (memoryCardData in cards) {
                // In the saved image, face-down cards show a gray back instead of backgroundColor.
                if (!memoryCardData!!.isFlipped) {
                    memoryCardData.imageViewBack.hierarchy.setPlaceholderImage(
                        ColorDrawable(Color.GRAY)
                    )
                }
                // Snaps each card to its current side without animation, so cards caught mid-flip
                // are drawn settled.
                setCardSide(
                    memoryCardData = memoryCardData,
                    front = memoryCardData.isFlipped
                )
            }
            // The drawing cache supplies the board bitmap passed to saveProgressImage.
            linearlayoutMemories.isDrawingCacheEnabled = true
            val path = DownloadHelper.saveProgressImage(context = mainActivity, bitmap = linearlayoutMemories.drawingCache, typeId = sheet.id)
            // An empty path means nothing was saved. A stored path is what onViewCreated later
            // shows through showBackground for a finished sheet.
            if (path.isNotEmpty()) {
                mainActivity.getRealmInstance().getSheetRepository().saveProgressSnapshot(id_sheet = sheetId, progressImagePath = path)
            }
        }
    }

    //  update the card front and back
    fun setCardSide(memoryCardData: MemoryCard, front: Boolean) {
        // Sets each view to its end-of-flip state: the visible view at full alpha, the hidden view
        // transparent, and the back rotated 180 degrees.
        if (front) {
            memoryCardData.viewFront!!.alpha = 1.0f
            memoryCardData.viewFront!!.rotationY = 0f
            memoryCardData.viewBack!!.alpha = 0.0f
        } else {
            memoryCardData.viewBack!!.alpha = 1.0f
            memoryCardData.viewBack!!.rotationY = 180f
            memoryCardData.viewFront!!.alpha = 0.0f
        }
        memoryCardData.isFlipped = front
    }

    // bind a card to a path and a reverse color
    fun bindCard(memoryCardData: MemoryCard, cardPath: String) {
        // Rebinding clears the flipped and matched flags, so a card reused on restart starts
        // fresh.
        memoryCardData.isFlipped = false
        memoryCardData.isMatched = false
        memoryCardData.path = cardPath
        // Loads the face image from the local file path as a file URI.
        memoryCardData.frontImage.setImageURI(Uri.Builder().scheme("file").path(memoryCardData.path).build())
        memoryCardData.imageViewBack.hierarchy.setPlaceholderImage(
            ColorDrawable(backgroundColor)
        )
    }

    // restart the game
    open fun restartGame() {
        // Shows the cards again before startRound, which flips them.
        resetBoard()
        resetProgress()
        onGameRestart()
        startRound()
    }

    // update the move counter
    fun updateMoveCountText() {
        textViewCount!!.text = mainActivity.getString(
            R.string.number_of_move,
            moveCount
        )
    }

    // start the game round
    open fun startRound() {
        // INPROCESS blocks taps during the countdown or the reshuffle delay.
        gameState = GameState.INPROCESS
        moveCount = 0
        updateMoveCountText()
        firstCard = null
        secondCard = null
        // Card 0 stands for the whole board. A fresh, face-down board gets the countdown.
        // Otherwise the cards are turned down and reshuffled after FLIP_ALL_WAIT_MS, then
        // restartRunnable calls startRound again.
        if (!cards[0]!!.isFlipped) {
            flipAllCards(flipped = true)
            countdown = MEMORY_GAME_DELAY_DISPLAY
            textViewDecompte.text = countdown.toString()
            countdownAnimation = YoYo.with(Techniques.FadeIn)
                .duration(RUN_ANIMATION_DURATION)
                .withListener(this)
                .playOn(textViewDecompte)
            textViewDecompte.visibility = View.VISIBLE
            // 5 × 1000 = 5000 ms before the cards turn down and play begins.
            handler.postDelayed(hideCountdownRunnable, MEMORY_GAME_DELAY_DISPLAY * RUN_FLIP_ANIMATION_DURATION)
        } else {
            resetProgress()
            flipAllCards(flipped = false)
            textViewCount.text = mainActivity.getString(
                R.string.number_of_move,
                moveCount
            )
            // The new images are bound only after this 500 ms delay, once the cards have been
            // turned down.
            handler.postDelayed(restartRunnable, FLIP_ALL_WAIT_MS)
        }
    }

    open fun finishGame() {
        // Snapshots before the state change, while every matched card is still face up.
        saveCardsSnapshot()
        gameState = GameState.WIN_OR_LOOSE
        // The move count is passed as finalTime, and the repository's updated sheet becomes
        // current.
        sheet =
            mainActivity
                .getRealmInstance()
                .getSheetRepository()
                .winGame(id_sheet = sheetId, finalTime = moveCount)
        onGameWon()
        // The confetti starts CONFETTI_DELAY_MS (400 ms) after the win is recorded.
        handler.postDelayed(confettiRunnable, CONFETTI_DELAY_MS)
    }

    override fun onDestroyView() {
        // Saves the board as progress whenever the view is torn down, not only on a win.
        saveCardsSnapshot()
        countdownAnimation?.stop()
        // Drops pending restart, countdown and confetti callbacks so they don't run against a
        // destroyed view.
        handler.removeCallbacks(restartRunnable)
        handler.removeCallbacks(hideCountdownRunnable)
        handler.removeCallbacks(confettiRunnable)
        super.onDestroyView()
    }


    companion object {

        val TAG = "MemoryFragment"
        private val ARG_SHEET_ID = "sheetId"
        private val ARG_CATEGORY_ID = "categoryId"

        /**
         * Used both as the countdown's starting number and as the number of 1000 ms steps before
         * play begins.
         */
        private const val MEMORY_GAME_DELAY_DISPLAY = 5
        private const val CARD_WIDTH_FACTOR = 4
        private const val CARD_HEIGHT_FACTOR = 5
        private const val FLIP_ALL_WAIT_MS = 500L
        private const val FLIP_BOTH_WAIT_MS = 500L
        private const val CONFETTI_DELAY_MS = 400L

        private const val RUN_ANIMATION_DURATION = 1000L
        private const val RUN_FLIP_ANIMATION_DURATION = 1000L

        /**
         * Factory method that return a new instance
         * of a [MemoryFragment]
         * @param sheetId 1st param.
         * @param categoryId 2nd param.
         * @return A new instance of [MemoryFragment]
         */
        fun newInstance(sheetId: String, categoryId: String?): MemoryFragment {
            // Stores sheetId and categoryId in the arguments bundle under private keys; categoryId
            // may be null.
            val fragment = MemoryFragment()
            val arguments = Bundle()
            arguments.putString(ARG_SHEET_ID, sheetId)
            arguments.putString(ARG_CATEGORY_ID, categoryId)
            fragment.arguments = arguments
            return fragment

        }
    }

}

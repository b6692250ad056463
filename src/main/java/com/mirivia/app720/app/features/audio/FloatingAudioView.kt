/*
 * A floating mini player that shows the current audio's title with play/pause and close buttons
 * over the activity. It stays hidden until the media player manager calls bind and updateForState.
 * It shows only in the STARTED or PAUSED states, and only when the item screen for that same audio
 * is not on top. setup must run before bind, because bind reads the activity's fragment manager. A
 * touch listener lets the user drag the view inside a RelativeLayout parent and snaps it to the
 * left or right edge, where applySide mirrors the layout to match.
 */
package com.mirivia.app720.app.features.audio

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.sheet.ItemFragment
import com.mirivia.app720.util.ViewUtils
import com.mirivia.tribe_bnb.R
import java.util.Calendar

class FloatingAudioView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), MediaPlayerManager.Listener {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Assigned in bind; updateForState in the STARTED branch and isAudioFragmentShown read it, so
     * they throw if called before bind.
     */
    private lateinit var mediaPlayerManager: MediaPlayerManager
    /**
     * Assigned in setup and read by bind, the view click handler and isAudioFragmentShown.
     */
    private lateinit var activity: AppActivity
    private val activeColor = Color.parseColor("#3DC000")
    private val inactiveColor = Color.parseColor("#333333")
    /**
     * Tinted once at construction; SRC_ATOP recolours only the icon's opaque pixels, so play and
     * pause draw in the active green and close in the grey.
     */
    val drawablePlay = ContextCompat.getDrawable(context, R.drawable.icon_play_large)!!.apply { setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP) }
    val drawablePause = ContextCompat.getDrawable(context, R.drawable.icon_pause_large)!!.apply { setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP) }
    val drawableClose = ContextCompat.getDrawable(context, R.drawable.icon_x_large)!!.apply { setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP) }

    /**
     * Loaded on first use, at the first drag or snap, since a view that is never dragged never
     * needs them.
     */
    val drawableBackgroundSideRight by lazy { ContextCompat.getDrawable(context, R.drawable.audio_background_side_right)!! }
    val drawableBackgroundSideLeft by lazy { ContextCompat.getDrawable(context, R.drawable.audio_background_side_left)!! }
    val drawableBackgroundSideLeftRight by lazy { ContextCompat.getDrawable(context, R.drawable.audio_background_side_left_right)!! }

    /**
     * Starts hidden with the play icon, so nothing shows until a STARTED or PAUSED state arrives.
     */
    init {
        View.inflate(context, R.layout.floating_audio_view, this)
        ViewUtils.setVisible(this, false)
        findViewById<ImageView>(R.id.imageViewPlayPause).setImageDrawable(drawablePlay)
        findViewById<ImageView>(R.id.imageViewCloseAudio).setImageDrawable(drawableClose)
    }

    fun setup(appActivity: AppActivity) {
        this.activity = appActivity
        // The drag and snap behaviour is wired only here, so a view that skips setup cannot be
        // dragged.
        setOnTouchListener(touchListenerOnParentRelativeLayout)
    }

    override fun bind(mediaPlayerManager: MediaPlayerManager, audioState: MediaPlayerManager.AudioState) {
        this.mediaPlayerManager = mediaPlayerManager
        // Button listeners are built again on every bind, so they always act on the latest
        // manager.
        findViewById<ImageView>(R.id.imageViewPlayPause).setOnClickListener(PlayPauseClickListener(mediaPlayerManager))
        findViewById<ImageView>(R.id.imageViewCloseAudio).setOnClickListener(CloseClickListener(mediaPlayerManager))
        // Opens the full audio screen; if there is no current item or its id is null, nothing
        // happens. The touch listener reaches this through performClick.
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mediaPlayerManager.currentItem?.id?.let { AppNavigator.openAudio(activity, it, mediaPlayerManager.currentItem?.artist) }
            }
        })
        // On each back stack change the view is shown only while audio is started or paused and
        // the matching item screen is not on top.
        activity.supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                ViewUtils.setVisible(this@FloatingAudioView,
                        (this@FloatingAudioView.mediaPlayerManager.state == MediaPlayerManager.AudioState.STARTED || this@FloatingAudioView.mediaPlayerManager.state == MediaPlayerManager.AudioState.PAUSED)
                                && !isAudioFragmentShown())
            }
        })
        // Applies the state passed in right away rather than waiting for the next change.
        updateForState(audioState)
    }

    override fun updateForState(audioState: MediaPlayerManager.AudioState) {
        // Only STARTED refreshes the title, using an empty string when there is no item; PAUSED
        // keeps the last title, and every other state hides the view.
        if (audioState == MediaPlayerManager.AudioState.STARTED) {
            findViewById<TextView>(R.id.textViewAudioTitle).text = mediaPlayerManager.currentItem?.title ?: ""
            findViewById<ImageView>(R.id.imageViewPlayPause).setImageDrawable(drawablePause)
            ViewUtils.setVisible(this, !isAudioFragmentShown())
        } else if (audioState == MediaPlayerManager.AudioState.PAUSED) {
            findViewById<ImageView>(R.id.imageViewPlayPause).setImageDrawable(drawablePlay)
            ViewUtils.setVisible(this, !isAudioFragmentShown())
        } else {
            ViewUtils.setVisible(this, false)
        }
    }

    // Drags the view inside its RelativeLayout parent and snaps it to the nearest side on release;
    // a short tap on the title opens the current audio.
    val touchListenerOnParentRelativeLayout = object : View.OnTouchListener {
        // These fields keep gesture state from ACTION_DOWN through the following MOVE and UP
        // events.
        private var downTimeMillis: Long = 0
        private var minX = 0
        private var minY = 0
        private var maxX = 0
        private var maxY = 0
        private var touchOffsetX: Float = 0F
        private var touchOffsetY: Float = 0F
        // Stays true from DOWN until a MOVE arrives more than 200 ms later, which switches to the
        // two-sided drag background.
        private var awaitingDragStart = true
        // Allows at most one tap-click every 2000 ms.
        private var lastTapTimeMillis: Long = 0
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Returns false when the parent is not a RelativeLayout, so the event is not consumed
            // and dragging is off.
            if (view.parent !is RelativeLayout) return false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    awaitingDragStart = true
                    downTimeMillis = Calendar.getInstance().timeInMillis
                    // Stores the gap between the view and the finger, so the view keeps that gap
                    // while moving. For example, x 300 and rawX 350 give an offset of -50; a
                    // finger at 500 then places x at 450.
                    touchOffsetX = view.x - event.rawX
                    touchOffsetY = view.y - event.rawY
                }

                MotionEvent.ACTION_UP -> {
                    awaitingDragStart = false
                    // Bounds are read from the parent's current size on each release.
                    captureBounds(view.parent as RelativeLayout)
                    var clampedY = event.rawY + touchOffsetY
                    val array = intArrayOf(0, 0)
                    findViewById<TextView>(R.id.textViewAudioTitle).getLocationOnScreen(array)
                    val textMinX = array[0]
                    // A tap needs all three: under 200 ms since DOWN, a finger X inside the
                    // title's on-screen horizontal span, and over 2000 ms since the last tap. Y is
                    // not checked.
                    if (Calendar.getInstance().timeInMillis - downTimeMillis < 200 && event.rawX > textMinX && event.rawX < textMinX + findViewById<TextView>(R.id.textViewAudioTitle).width && Calendar.getInstance().timeInMillis - lastTapTimeMillis > 2000) {
                        lastTapTimeMillis = Calendar.getInstance().timeInMillis
                        performClick()
                    }
                    // With a height of 80, a top below 40 becomes 20. If maxY is 1000 and the top
                    // is 950, then 950 + 80 exceeds 1000, so the top becomes 1000 - 80 - 20 = 900.
                    if (clampedY < view.height / 2) {
                        clampedY = (view.height / 4).toFloat()
                    } else if (clampedY + view.height > maxY) {
                        clampedY = (maxY - view.height - view.height / 4).toFloat()
                    }
                    // The side depends on where the finger is, not where the view's centre is.
                    // With a 1080 wide parent, rawX 500 snaps left to x 0.
                    if (event.rawX < maxX / 2) {
                        view.animate().x(minX.toFloat()).y(clampedY).setDuration(0).start()
                        applySide(false)
                    } else {
                        // Right-aligns the view by subtracting its measured width from the parent
                        // width.
                        view.animate().x((maxX - view.measuredWidth).toFloat()).y(clampedY).setDuration(0).start()
                        applySide(true)
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (awaitingDragStart) {
                        // Before 200 ms the view already follows the finger; only the background
                        // change waits.
                        if (Calendar.getInstance().timeInMillis - downTimeMillis > 200) {
                            background = drawableBackgroundSideLeftRight
                            awaitingDragStart = false
                        }
                    }
                    view.animate().x(event.rawX + touchOffsetX).y(event.rawY + touchOffsetY).setDuration(0).start()
                }

                else -> return false
            }
            // Consuming DOWN is what makes the later MOVE and UP events reach this listener.
            return true
        }

        // The minimums are always 0, so maxX and maxY are just the parent's width and height.
        private fun captureBounds(relativeLayout: RelativeLayout) {
            minX = 0
            maxX = minX + relativeLayout.width

            minY = 0
            maxY = minY + relativeLayout.height
        }
    }

    /**
     * On the right side, close sits at the end, play/pause at the start, and the title between
     * them; the left side mirrors this. Setting the params again triggers a new layout pass.
     */
    fun applySide(isRight: Boolean) {
        val playPauseLayoutParams = findViewById<ImageView>(R.id.imageViewPlayPause).layoutParams as LayoutParams
        val closeLayoutParams = findViewById<ImageView>(R.id.imageViewCloseAudio).layoutParams as LayoutParams
        val textLayoutParams = findViewById<TextView>(R.id.textViewAudioTitle).layoutParams as LayoutParams
        if (isRight) {
            closeLayoutParams.startToStart = LayoutParams.UNSET
            closeLayoutParams.endToEnd = LayoutParams.PARENT_ID
            playPauseLayoutParams.endToEnd = LayoutParams.UNSET
            playPauseLayoutParams.startToStart = LayoutParams.PARENT_ID
            textLayoutParams.startToEnd = findViewById<ImageView>(R.id.imageViewPlayPause).id
            textLayoutParams.endToStart = findViewById<ImageView>(R.id.imageViewCloseAudio).id
            background = drawableBackgroundSideRight
        } else {
            playPauseLayoutParams.startToStart = LayoutParams.UNSET
            playPauseLayoutParams.endToEnd = LayoutParams.PARENT_ID
            closeLayoutParams.endToEnd = LayoutParams.UNSET
            closeLayoutParams.startToStart = LayoutParams.PARENT_ID
            textLayoutParams.startToEnd = findViewById<ImageView>(R.id.imageViewCloseAudio).id
            textLayoutParams.endToStart = findViewById<ImageView>(R.id.imageViewPlayPause).id
            background = drawableBackgroundSideLeft
        }
        findViewById<ImageView>(R.id.imageViewPlayPause).layoutParams = playPauseLayoutParams
        findViewById<ImageView>(R.id.imageViewCloseAudio).layoutParams = closeLayoutParams
        findViewById<TextView>(R.id.textViewAudioTitle).layoutParams = textLayoutParams
    }

    /**
     * Returns true only when fragment_container holds an ItemFragment whose contentId equals the
     * current item's id.
     */
    fun isAudioFragmentShown(): Boolean {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment is ItemFragment && (mediaPlayerManager.currentItem)?.id == fragment.contentId()) {
            return true
        }
        return false
    }
}

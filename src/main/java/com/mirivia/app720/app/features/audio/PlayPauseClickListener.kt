/*
 * A click handler that toggles the shared player between playing and paused.
 */
package com.mirivia.app720.app.features.audio

import android.view.View

class PlayPauseClickListener(private val mediaPlayerManager: MediaPlayerManager) : View.OnClickListener {
    override fun onClick(view: View?) {
        mediaPlayerManager.togglePlayPause()
    }
}

/*
 * A click handler that stops the shared player and clears its current item.
 */
package com.mirivia.app720.app.features.audio

import android.view.View

class CloseClickListener(private val mediaPlayerManager: MediaPlayerManager) : View.OnClickListener {
    override fun onClick(view: View?) {
        mediaPlayerManager.stop()
    }
}

package com.mirivia.app720.app.features.audio

/**
 * Owns the activity's audio player and binds the floating audio view to it.
 */
class AudioController {
    val mediaPlayerManager = MediaPlayerManager()

    fun attachView(view: FloatingAudioView) {
        mediaPlayerManager.addListener(view)
    }

    fun release() {
        mediaPlayerManager.release()
    }
}

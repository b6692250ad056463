/*
 * Plays one MediaPlayer at a time. play() frees the old player, sets up a new one with prepare,
 * completion and error callbacks, and prepares it asynchronously, so playback starts in the
 * prepared callback. Every state change goes through setState, which stores the state and tells
 * each listener. pause, resume and togglePlayPause act only from the matching states. stop and
 * release both free the player, and release also drops all listeners.
 */
package com.mirivia.app720.app.features.audio

import android.media.MediaPlayer

/**
 * Plays one audio item at a time on the platform's MediaPlayer and tells its listeners each
 * change of state.
 */
class MediaPlayerManager {

    enum class AudioState { IDLE, PREPARING, STARTED, PAUSED, COMPLETED, STOPPED, ERROR }

    interface Listener {
        fun bind(mediaPlayerManager: MediaPlayerManager, audioState: AudioState)
        fun updateForState(audioState: AudioState)
    }

    /**
     * An audio item: source is a file path or a URL.
     */
    class Item(val id: String?, val title: String?, val artist: String?, val source: String)

    var currentItem: Item? = null
        private set
    var state = AudioState.IDLE
        private set
    private var mediaPlayer: MediaPlayer? = null
    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // A new listener receives the current state at once, so its view is correct before the
        // next change.
        listener.bind(this, state)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun play(item: Item) {
        // The previous player is freed before a new one is created, so only one player exists at a
        // time.
        releasePlayer()
        currentItem = item
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener {
            it.start()
            setState(AudioState.STARTED)
        }
        player.setOnCompletionListener { setState(AudioState.COMPLETED) }
        player.setOnErrorListener { _, _, _ ->
            setState(AudioState.ERROR)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion callback.
            true
        }
        try {
            player.setDataSource(item.source)
            setState(AudioState.PREPARING)
            player.prepareAsync()
        } catch (e: Exception) {
            setState(AudioState.ERROR)
        }
    }

    fun pause() {
        if (state == AudioState.STARTED) {
            mediaPlayer?.pause()
            setState(AudioState.PAUSED)
        }
    }

    fun resume() {
        // Starting a player from COMPLETED plays the item again from its beginning.
        if (state == AudioState.PAUSED || state == AudioState.COMPLETED) {
            mediaPlayer?.start()
            setState(AudioState.STARTED)
        }
    }

    fun togglePlayPause() {
        if (state == AudioState.STARTED) pause() else resume()
    }

    fun stop() {
        releasePlayer()
        currentItem = null
        setState(AudioState.STOPPED)
    }

    fun release() {
        releasePlayer()
        listeners.clear()
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun setState(newState: AudioState) {
        state = newState
        // Iterates over a copy so that a listener may add or remove listeners while it is being
        // notified.
        for (listener in listeners.toList()) {
            listener.updateForState(newState)
        }
    }
}

/*
 * Shows an audio item and drives its playback. When the view is created, it finds or creates the
 * activity's AudioController, reads the title from the sheet DAO, and takes the artist from the
 * arguments or from the current item. It starts playback only when the item is not already
 * current. It then registers as a listener so the play/pause icon follows the manager's state, and
 * it unregisters in onDestroyView. The audio source comes from the item's download record.
 */
package com.mirivia.app720.app.features.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.download.DownloadQueries
import app.model.Download
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.audio.AudioController
import com.mirivia.app720.app.features.audio.MediaPlayerManager
import com.mirivia.app720.app.features.audio.PlayPauseClickListener
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.tribe_bnb.R

/**
 * The screen of an audio item (a sheet and its audio file): opening it plays the item through the
 * activity's audio controller, unless the item is already the current one.
 */
class ItemFragment : Fragment(), MediaPlayerManager.Listener, TitledScreen {

    private var mediaPlayerManager: MediaPlayerManager? = null
    private var itemTitle: String? = null

    fun contentId(): String? = arguments?.getString(ARG_ITEM_ID)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppActivity
        // Without an item id the screen stays blank and nothing plays.
        val itemId = contentId() ?: return
        // The first item screen creates the controller, binds it to the floating audio view and
        // stores it on the activity. Later screens then reuse the same player.
        val controller = activity.getAudioController() ?: AudioController().also {
            it.attachView(activity.findViewById(R.id.floatingAudioView))
            activity.setAudioController(it)
        }
        val manager = controller.mediaPlayerManager
        mediaPlayerManager = manager
        // The artist argument takes precedence. Otherwise the current item's artist is reused only
        // when it is this same item, for example when reopening what is already playing.
        val artist = arguments?.getString(ARG_ARTIST) ?: manager.currentItem?.takeIf { it.id == itemId }?.artist
        itemTitle = activity.database.sheetDao.findById(itemId)?.title
        view.findViewById<TextView>(R.id.textViewItemTitle).text = itemTitle
        view.findViewById<TextView>(R.id.textViewItemArtist).text = artist
        // Reopening the playing item leaves playback untouched. An item with no download record
        // plays nothing.
        if (manager.currentItem?.id != itemId) {
            audioSource(activity, itemId)?.let { manager.play(MediaPlayerManager.Item(itemId, itemTitle, artist, it)) }
        }
        view.findViewById<ImageView>(R.id.imageViewItemPlayPause).setOnClickListener(PlayPauseClickListener(manager))
        // addListener calls bind at once, which sets the icon from the current state.
        manager.addListener(this)
    }

    override fun onDestroyView() {
        // Removed here so the manager, which outlives this view, stops updating it.
        mediaPlayerManager?.removeListener(this)
        super.onDestroyView()
    }

    override fun title(): String = itemTitle ?: ""

    override fun bind(mediaPlayerManager: MediaPlayerManager, audioState: MediaPlayerManager.AudioState) {
        updateForState(audioState)
    }

    override fun updateForState(audioState: MediaPlayerManager.AudioState) {
        // Every state other than STARTED, including PREPARING and PAUSED, shows the play icon.
        // Once the view is gone, view is null and the update does nothing.
        view?.findViewById<ImageView>(R.id.imageViewItemPlayPause)?.setImageResource(
            if (audioState == MediaPlayerManager.AudioState.STARTED) R.drawable.icon_pause_large else R.drawable.icon_play_large
        )
    }

    /**
     * The item's audio file: its downloaded copy, or else the served one.
     */
    private fun audioSource(activity: AppActivity, itemId: String): String? {
        val download = DownloadQueries.queryDownloadByType(activity.database.realm, Download.filesType(), itemId)
            .findFirst() ?: return null
        // The local path is used only when the download is marked done and the path is non-blank;
        // otherwise the URL is used. For example, a finished download with an empty path falls
        // back to the URL.
        return if (download.isDownloaded && download.path.isNotBlank()) download.path else download.url
    }

    companion object {
        private const val ARG_ITEM_ID = "itemId"
        private const val ARG_ARTIST = "artist"

        fun newInstance(itemId: String, artist: String? = null): ItemFragment {
            val fragment = ItemFragment()
            val arguments = Bundle()
            arguments.putString(ARG_ITEM_ID, itemId)
            // artist may be null, and a null is read back as null in onViewCreated.
            arguments.putString(ARG_ARTIST, artist)
            fragment.arguments = arguments
            return fragment
        }
    }
}

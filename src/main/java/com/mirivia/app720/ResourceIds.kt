package com.mirivia.app720

import com.mirivia.tribe_bnb.R

/**
 * View ids looked up by code shared between screens; each is the R.id of the same name.
 */
object ResourceIds {
    val appBarLayoutHome = R.id.appBarLayoutHome
    val buttonNotificationMessage = R.id.buttonNotificationMessage
    val imageViewCloseAudio = R.id.imageViewCloseAudio
    val imageViewPlayPause = R.id.imageViewPlayPause
    val linearlayoutEmptyContent = R.id.linearlayoutEmptyContent
    val navigationView = R.id.navigationView
    val progressBarLoadingItems = R.id.progressBarLoadingItems
    val recyclerView = R.id.recyclerView
    val recyclerViewFocus = R.id.recyclerViewFocus
    val recyclerViewSearch = R.id.recyclerViewSearch
    val recyclerViewWall = R.id.recyclerViewWall
    val searchViewToolbarSearch = R.id.searchViewToolbarSearch
    val textViewAudioTitle = R.id.textViewAudioTitle
    val textViewSearchEmpty = R.id.textViewSearchEmpty
    val textViewToolbarTitle = R.id.textViewToolbarTitle
}

package com.mirivia.app720.app.features.favorites

/**
 * Adapter side of [TouchHelperCallback]: a drag moves an item, a swipe dismisses it.
 */
interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}

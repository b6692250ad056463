/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter. Long-press drags up or down are allowed,
 * and moves are forwarded to the adapter as pairs of adapter positions. Swiping is disabled both
 * by its flag and by zero swipe directions.
 */
package com.mirivia.app720.app.features.favorites

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class TouchHelperCallback(private val mItemTouchHelperAdapter: ItemTouchHelperAdapter): ItemTouchHelper.Callback() {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        mItemTouchHelperAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // The swipe directions are 0, so a row can only be dragged vertically.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The adapter's return value tells ItemTouchHelper whether the move was applied. During
        // layout changes, adapterPosition can be RecyclerView.NO_POSITION, which is -1.
        return mItemTouchHelperAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

}

/*
 * Reserves space for and draws dividers between the items of a RecyclerView laid out by a
 * LinearLayoutManager, asking a DividerProvider for each drawable by comparing an item's view type
 * with its neighbours'. getItemOffsets runs for each child during layout and sets the gaps from
 * the drawables' intrinsic sizes. onDraw then paints the same drawables into those gaps. The
 * orientation is shared state: it is set in getItemOffsets and read in onDraw.
 */
package com.mirivia.app720.util.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws dividers around the items of a [LinearLayoutManager] list, where the provider chooses a
 * drawable from the view types (sections) of neighbouring items.
 */
class DividerDecoration(private var provider: DividerProvider?) : RecyclerView.ItemDecoration() {
    /**
     * Holds 0 until the first getItemOffsets call, and 0 equals LinearLayoutManager.HORIZONTAL.
     */
    private var orientation: Int = 0

    // Dividers to the left and right of each child, for horizontal lists.
    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val mViewHolder = parent.getChildViewHolder(view)
            val mPosition = parent.getChildAdapterPosition(view)
            // Children without an adapter position get no divider.
            if (mViewHolder == null || mPosition == RecyclerView.NO_POSITION) continue

            val left = view.left
            val right = view.right
            // Dividers span from the top padding to the child's height below it.
            val bottom = view.height + parent.paddingTop
            getDividerBefore(parent, mPosition)?.let {
                // Fills the left gap that getItemOffsets reserved from the same intrinsic width.
                it.setBounds(left - it.intrinsicWidth, parent.paddingTop, left, bottom)
                it.draw(canvas)
            }
            getDividerAfter(parent, mPosition)?.let {
                it.setBounds(right, parent.paddingTop, right + it.intrinsicWidth, bottom)
                it.draw(canvas)
            }
        }
    }

    // Dividers above and below each child, for vertical lists.
    private fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val mViewHolder = parent.getChildViewHolder(view)
            val mPosition = parent.getChildAdapterPosition(view)
            if (mViewHolder == null || mPosition == RecyclerView.NO_POSITION) continue

            val top = view.top
            val bottom = view.bottom
            getDividerBefore(parent, mPosition)?.let {
                it.setBounds(parent.paddingLeft, top - it.intrinsicHeight, parent.paddingLeft + view.width, top)
                it.draw(canvas)
            }
            getDividerAfter(parent, mPosition)?.let {
                it.setBounds(parent.paddingLeft, bottom, parent.paddingLeft + view.width, bottom + it.intrinsicHeight)
                it.draw(canvas)
            }
        }
    }

    /**
     * For view types [A, A, B], position 0 gets getItemDivider(A), position 1 gets
     * getSectionEndDivider(A, B) and position 2 gets getLastDivider(B). The result is null
     * whenever provider is null.
     */
    private fun getDividerAfter(parent: RecyclerView, pos: Int): Drawable? {
        val mCurrentSection = parent.adapter!!.getItemViewType(pos)
        if (pos + 1 < parent.adapter!!.itemCount) {
            val mNextSection = parent.adapter!!.getItemViewType(pos + 1)
            return if (mCurrentSection != mNextSection) provider?.getSectionEndDivider(mCurrentSection, mNextSection) else provider?.getItemDivider(mCurrentSection)
        }
        return provider?.getLastDivider(mCurrentSection)
    }

    /**
     * For view types [A, A, B], position 0 gets getFirstDivider(A), position 1 gets null and
     * position 2 gets getSectionStartDivider(B, A).
     */
    private fun getDividerBefore(parent: RecyclerView, pos: Int): Drawable? {
        val mCurrentSection = parent.adapter!!.getItemViewType(pos)
        if (pos > 0) {
            val mPreviousSection = parent.adapter!!.getItemViewType(pos - 1)
            if (mCurrentSection != mPreviousSection) return provider?.getSectionStartDivider(mCurrentSection, mPreviousSection)
        } else {
            return provider?.getFirstDivider(mCurrentSection)
        }
        // Inside a section, only the preceding item's after-divider separates two items, so the
        // gap is not doubled.
        return null
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // The adapter!! calls in the divider lookups depend on this check and the one in onDraw.
        if (parent.adapter == null) return

        val mViewHolder = parent.getChildViewHolder(view)
        val mPosition = parent.getChildAdapterPosition(view)
        if (mViewHolder == null || mPosition == RecyclerView.NO_POSITION) return
        val layoutManager = parent.layoutManager
        // Other layout managers get no offsets, and the orientation is not updated for them.
        if (layoutManager !is LinearLayoutManager) return
        // Stored for onDraw, which has no layout manager check of its own.
        orientation = layoutManager.orientation
        getDividerAfter(parent, mPosition)?.let {
            when (orientation) {
                // With a VERTICAL orientation, gaps go above and below each item. With HORIZONTAL,
                // they go left and right.
                LinearLayoutManager.VERTICAL -> outRect.bottom = it.intrinsicHeight
                LinearLayoutManager.HORIZONTAL -> outRect.right = it.intrinsicWidth
            }
        }
        getDividerBefore(parent, mPosition)?.let {
            when (orientation) {
                LinearLayoutManager.VERTICAL -> outRect.top = it.intrinsicHeight
                LinearLayoutManager.HORIZONTAL -> outRect.left = it.intrinsicWidth
            }
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.adapter == null) return
        // The save and restore pair keeps this clip from affecting later drawing on the canvas.
        canvas.save()
        canvas.clipRect(parent.paddingLeft, parent.paddingTop, parent.width - parent.paddingRight, parent.height - parent.paddingBottom)
        // A HORIZONTAL list draws its dividers beside each child, and a VERTICAL list draws them
        // above and below.
        when (orientation) {
            LinearLayoutManager.HORIZONTAL -> drawVertical(canvas, parent)
            LinearLayoutManager.VERTICAL -> drawHorizontal(canvas, parent)
        }
        canvas.restore()
    }
}

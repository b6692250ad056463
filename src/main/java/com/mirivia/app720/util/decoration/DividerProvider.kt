package com.mirivia.app720.util.decoration

import android.graphics.drawable.Drawable

/**
 * Chooses the divider drawables that [DividerDecoration] draws, from the view types (sections) of
 * neighbouring items. The decoration's names (last four) map onto the provider's own names.
 */
interface DividerProvider {
    fun getDividerForPair(viewType1: Int, viewType2: Int): Drawable?
    fun getBottomDivider(position: Int): Drawable?
    fun getTopDivider(position: Int): Drawable?
    fun getDividerForRange(positionFrom: Int, positionTo: Int): Drawable? = null
    fun getItemDivider(position: Int): Drawable?

    fun getSectionEndDivider(current: Int, next: Int) = getDividerForPair(current, next)
    fun getSectionStartDivider(current: Int, previous: Int) = getDividerForRange(previous, current)
    fun getFirstDivider(section: Int) = getTopDivider(section)
    fun getLastDivider(section: Int) = getBottomDivider(section)
}

package com.mirivia.app720.base

/** A screen that handles back itself; false lets the activity pop it. */
interface BackPressHandler {
    fun handleBackPress(): Boolean
}

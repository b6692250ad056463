package com.mirivia.app720.app.screen

/** A screen that gives the toolbar its title. */
interface TitledScreen {
    fun title(): String

    /** True when the screen has nothing left to show (its record is gone). */
    fun shouldPopBackStack(): Boolean = false
}

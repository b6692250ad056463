package com.mirivia.db.entities

/**
 * The kinds of sheet: Sheet.type holds one of these values.
 */
enum class SheetKind(val value: Long) {
    /** Its body goes through the HTML formatter. */
    FORMATTED(1L),
    /** About the app: listed under the drawer's "info app". */
    ABOUT(2L),
    GAME(3L),
    /** A card of the home wall. */
    WALL_CARD(5L)
}

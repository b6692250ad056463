/*
 * A screen that can share what it shows, on request.
 */
package com.mirivia.app720.app.screen

interface ShareableScreen {
    fun share()
}

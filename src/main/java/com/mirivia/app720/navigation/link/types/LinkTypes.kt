package com.mirivia.app720.navigation.link.types

/** Link types carried by AppConstants.EXTRA_LINK_TYPE (notifications, deep links). */
object LinkTypes {
    fun home() = "home"
    fun sheet() = "sheet"
    fun sheetTab() = "sheet_tab"
    fun category() = "category"
    fun event() = "event"
    fun survey() = "survey"
}

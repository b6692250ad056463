package com.mirivia.app720.helper

/** The app, language and flavour open now (written by the update lifecycle, read by bug reports). */
object AppInfoHelper {
    var licenseId = 0L
        private set
    var lang = ""
        private set
    var flavor = ""
        private set

    fun update(licenseId: Long, lang: String, flavor: String) {
        this.licenseId = licenseId
        this.lang = lang
        this.flavor = flavor
    }
}

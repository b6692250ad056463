package com.mirivia.app720.model

/** The HTML body row of a sheet. */
class BodySheetInfo(val body: String)

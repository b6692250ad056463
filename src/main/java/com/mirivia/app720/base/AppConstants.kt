/*
 * Intent extra keys and a camera request code used across screens.
 */
package com.mirivia.app720.base

object AppConstants {
    const val EXTRA_LINK_TYPE = "linkType"
    const val EXTRA_LINK_VALUE = "linkValue"
    const val REQUEST_CODE_CAMERA = 1001
}

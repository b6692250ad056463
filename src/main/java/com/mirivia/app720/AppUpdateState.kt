package com.mirivia.app720

/**
 * State of an app content download or update, reported to the activities.
 */
enum class AppUpdateState {
    SUCCESS_DOWNLOAD,
    SUCCESS_UPDATE,
    ERROR
}

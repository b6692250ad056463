package com.mirivia.app720

import app.model.App

/**
 * A loading state or a fetched result. Success is not generic, so that callers can test it with
 * `as? Resource.Success` and read its apps.
 */
sealed class Resource<out T> {
    class Loading(val isLoading: Boolean, val message: String) : Resource<Nothing>()
    class Success(val data: List<App>) : Resource<List<App>>()
}

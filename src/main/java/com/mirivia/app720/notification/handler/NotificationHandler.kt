package com.mirivia.app720.notification.handler

import android.content.Context
import android.content.Intent
import com.mirivia.app720.AppPreferenceManager
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.base.AppConstants
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

/**
 * Opens the app when the user opens a push notification, at the link the notification carries in
 * its data (keys AppConstants.EXTRA_LINK_TYPE and EXTRA_LINK_VALUE), or at its home without one.
 */
class NotificationHandler(
    private val context: Context,
    private val preferenceManager: AppPreferenceManager
) : OneSignal.NotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenResult) {
        val data = result.notification?.payload?.additionalData
        val linkType = data?.optString(AppConstants.EXTRA_LINK_TYPE)?.takeIf { it.isNotEmpty() }
        val linkValue = data?.optString(AppConstants.EXTRA_LINK_VALUE)?.takeIf { it.isNotEmpty() }
        context.startActivity(
            AppActivity.createIntent(context, linkType, linkValue).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

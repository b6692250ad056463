package com.mirivia.app720.helper

import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.tribe_bnb.R

object PaymentHelper {
    /** The cart is paid: it is emptied and the user told so. */
    fun onPaymentSucceeded(activity: AppActivity) {
        activity.database.realm.executeTransaction { activity.database.cartDao.items().findAll().deleteAllFromRealm() }
        MaterialDialog.Builder(activity)
            .content(activity.getString(R.string.payment_success))
            .positiveText(android.R.string.ok)
            .show()
    }
}

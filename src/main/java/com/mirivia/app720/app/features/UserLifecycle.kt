/*
 * Base for a lifecycle observer that links an activity's navigation drawer to user account
 * actions, leaving the connect, disconnect, account info, deletion and history callbacks to
 * subclasses. bindDrawerMenu looks up the drawer's menu items and header views and stores them in
 * lateinit fields. It must therefore run after the activity's layout containing navigationView is
 * set, and before any of those fields is read.
 */
package com.mirivia.app720.app.features

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import com.mirivia.app720.app.AppActivity
import com.mirivia.tribe_bnb.R
import com.google.android.material.navigation.NavigationView

abstract class UserLifecycle(val activity: AppActivity) : LifecycleObserver {

    /**
     * Reading any of these before bindDrawerMenu runs throws UninitializedPropertyAccessException.
     */
    lateinit var menuItemDrawerUserConnectDisconnect: MenuItem
    lateinit var menuItemDrawerHistoryOrders: MenuItem
    lateinit var menuItemDrawerAskAccountInfo: MenuItem
    lateinit var menuItemDrawerDeleteMyAccount: MenuItem
    lateinit var imageViewHeaderUser: ImageView
    lateinit var textViewHeaderUserName: TextView
    lateinit var textViewHeaderUserEmail: TextView

    abstract fun onUserConnected()
    abstract fun onUserDisconnected()
    abstract fun onAccountInfoRequested()
    abstract fun onAccountDeletionRequested()
    abstract fun onOrdersHistoryRequested()
    abstract fun onCoursesHistoryRequested()

    fun bindDrawerMenu() {
        // Only the account and user entries are made visible here; the other items keep their
        // current visibility.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.let { menu ->
            menu.findItem(R.id.menu_compte).isVisible = true
            menu.findItem(R.id.menu_ask_account_info).apply {
                menuItemDrawerAskAccountInfo = this
            }
            menu.findItem(R.id.menu_delete_my_account).apply {
                menuItemDrawerDeleteMyAccount = this
            }
            menu.findItem(R.id.menu_user).apply {
                isVisible = true
                menuItemDrawerUserConnectDisconnect = this
            }
            menu.findItem(R.id.menu_orders_history).apply {
                menuItemDrawerHistoryOrders = this
            }
            menu.findItem(R.id.menu_collecto_courses_history)
        }

        // Header 0 is the first drawer header. The icon's drawable is mutated before the white
        // tint so the filter does not reach other views sharing that drawable.
        activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).let { header ->
            header.findViewById<View>(R.id.imageViewUser).let { iconView ->
                (iconView as ImageView)
                    .apply { drawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP) }
                    .also { imageViewHeaderUser = it }
            }
            // Like the icon, these casts throw ClassCastException if the ids name views of another
            // type.
            header.findViewById<View>(R.id.textViewUserName).let { textView ->
                textViewHeaderUserName = textView as TextView
            }
            header.findViewById<View>(R.id.textViewUserEmailAddress).let { textView ->
                textViewHeaderUserEmail = textView as TextView
            }
        }
    }
}

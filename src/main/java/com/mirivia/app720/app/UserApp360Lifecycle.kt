package com.mirivia.app720.app

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.app.features.UserLifecycle
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.tribe_bnb.R
import data.realm.core.model.User

/**
 * The account part of the drawer, over the sign-in session: no user until one signs in on the
 * connection screen.
 */
class UserApp360Lifecycle(activity: AppActivity) : UserLifecycle(activity) {
    private val session get() = activity.app.userRepository.session

    init {
        // The session's user is the one stored in this screen's Realm.
        session.user = activity.database.userDao.currentUser().findFirst()
        bindDrawerMenu()
        refresh()
        // Signing in or out changes screens: the drawer follows.
        activity.supportFragmentManager.addOnBackStackChangedListener { refresh() }
    }

    private fun refresh() = if (session.user != null) onUserConnected() else onUserDisconnected()

    override fun onUserConnected() = showAccount(session.user)

    override fun onUserDisconnected() = showAccount(null)

    private fun showAccount(user: User?) {
        menuItemDrawerUserConnectDisconnect.setTitle(if (user == null) R.string.menu_user_sign_in else R.string.menu_user_sign_out)
        activity.findViewById<NavigationView>(R.id.navigationView).menu
            .findItem(R.id.show_user_info).isVisible = user != null
        menuItemDrawerAskAccountInfo.isVisible = user != null
        menuItemDrawerDeleteMyAccount.isVisible = user != null
        menuItemDrawerHistoryOrders.isVisible = user != null
        textViewHeaderUserName.text = user?.name ?: ""
        textViewHeaderUserEmail.text = user?.email ?: ""
    }

    /** Signs in (connection screen) or out. */
    fun openUser() {
        activity.closeDrawer()
        if (session.user == null) AppNavigator.openConnection(activity) else signOut()
    }

    fun showUserInfo() {
        activity.closeDrawer()
        AppNavigator.show(activity, UserFragment())
    }

    fun askAccountInfo() = onAccountInfoRequested()
    fun deleteAccount() = onAccountDeletionRequested()
    fun showOrdersHistory() = onOrdersHistoryRequested()
    fun showCollectoCoursesHistory() = onCoursesHistoryRequested()

    /** The data the app holds on the account: its name and e-mail address. */
    override fun onAccountInfoRequested() {
        val user = session.user ?: return
        dialog(R.string.menu_ask_account_info, activity.getString(R.string.account_info, user.name ?: "", user.email ?: ""))
    }

    override fun onAccountDeletionRequested() {
        MaterialDialog.Builder(activity)
            .title(R.string.menu_delete_my_account)
            .content(R.string.account_delete_confirm)
            .positiveText(R.string.account_delete)
            .negativeText(android.R.string.cancel)
            .onPositive { _, _ -> signOut() }
            .show()
    }

    override fun onOrdersHistoryRequested() = dialog(R.string.menu_orders_history, activity.getString(R.string.account_no_orders))

    override fun onCoursesHistoryRequested() = dialog(R.string.menu_collecto_courses_history, activity.getString(R.string.account_no_courses))

    private fun dialog(title: Int, content: String) {
        MaterialDialog.Builder(activity).title(title).content(content).positiveText(android.R.string.ok).show()
    }

    /** The session and the stored user are dropped together. */
    private fun signOut() {
        session.user = null
        activity.database.realm.executeTransaction { activity.database.userDao.query().findAll().deleteAllFromRealm() }
        onUserDisconnected()
    }
}

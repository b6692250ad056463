/*
 * Checks the typed address and password on a tap. When every check passes, it replaces any stored
 * user with one built from the address, puts that user in the session and closes the screen. The
 * checks run in order, so only the first failure shows an error. While login is required and the
 * session has no user, handleBackPress keeps the back press.
 */
package com.mirivia.app720.app.features.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.base.BackPressHandler
import com.mirivia.tribe_bnb.R
import data.realm.core.model.User

/**
 * The connection screen: signs in to the session with an e-mail address (of the app's domains,
 * when it names some) and a password.
 */
class LoginFragment : Fragment(), TitledScreen, BackPressHandler {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val email = view.findViewById<EditText>(R.id.editTextEmail)
        val password = view.findViewById<EditText>(R.id.editTextPassword)
        view.findViewById<Button>(R.id.buttonSignIn).setOnClickListener {
            // The address is trimmed so stray spaces around it don't fail the pattern or the
            // domain check.
            val address = email.text.toString().trim()
            val domains = (requireActivity() as AppActivity).getPreferences().userConnectionDomains
            when {
                !address.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> email.error = getString(R.string.login_invalid_email)
                domains.isNotEmpty() && domains.none { address.endsWith("@$it") } -> email.error = getString(R.string.login_invalid_domain)
                password.text.isBlank() -> password.error = getString(R.string.login_empty_password)
                else -> signIn(address)
            }
        }
    }

    private fun signIn(address: String) {
        val activity = requireActivity() as AppActivity
        val realm = activity.database.realm
        // Every stored User is deleted before the new one is created, so only one user remains.
        // The address is the primary key.
        realm.executeTransaction {
            it.delete(User::class.java)
            it.createObject(User::class.java, address).apply {
                name = address.substringBefore('@')
                email = address
            }
        }
        // The user is read back from the database after the transaction, so the session holds the
        // stored object.
        activity.app.userRepository.session.user = activity.database.userDao.currentUser().findFirst()
        // Pops this screen off the back stack, returning to the screen beneath it.
        activity.supportFragmentManager.popBackStack()
    }

    override fun title(): String = getString(R.string.login_title)

    /** While the app requires a signed-in user, back does not leave this screen. */
    override fun handleBackPress(): Boolean {
        val activity = requireActivity() as AppActivity
        return activity.getPreferences().isLoginRequired && activity.app.userRepository.session.user == null
    }
}

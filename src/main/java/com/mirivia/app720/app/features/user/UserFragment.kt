/*
 * Shows the session user's name and e-mail in a padded TextView built in code, using empty strings
 * for missing values. It asks to be popped from the back stack whenever the session has no user.
 */
package com.mirivia.app720.app.features.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.tribe_bnb.R

/** The signed-in user's information; it closes once nobody is signed in. */
class UserFragment : Fragment(), TitledScreen {
    /**
     * Read anew on each access, so every check sees the current session.
     */
    private val user get() = (requireActivity() as AppActivity).app.userRepository.session.user

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            // This is 24 dp converted to pixels, for example 72 px at a density of 3.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            text = user?.let { getString(R.string.account_info, it.name ?: "", it.email ?: "") } ?: ""
        }

    override fun title(): String = getString(R.string.user_title)

    override fun shouldPopBackStack() = user == null
}

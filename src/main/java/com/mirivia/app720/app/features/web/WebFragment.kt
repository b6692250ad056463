/*
 * Hosts one WebView built in code from its arguments. newInstance stores the URL, title and
 * portrait flag. onCreateView builds the view and loads the page, and handleBackPress steps back
 * through the page history before letting back close the screen. The view reference is held only
 * between onCreateView and onDestroyView.
 */
package com.mirivia.app720.app.features.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.base.BackPressHandler

/** A web page inside the app; back goes back in the page's history first. */
class WebFragment : Fragment(), TitledScreen, BackPressHandler {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            webView = this
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            loadUrl(arguments?.getString(ARG_URL) ?: "")
        }

    override fun onDestroyView() {
        // Dropped so that a back press after the view is gone returns false instead of reaching a
        // destroyed WebView.
        webView = null
        super.onDestroyView()
    }

    /**
     * Defaults to true both when the key is missing and when there are no arguments.
     */
    fun isPortraitLocked() = arguments?.getBoolean(ARG_PORTRAIT_LOCKED, true) ?: true

    override fun title() = arguments?.getString(ARG_TITLE) ?: ""

    override fun handleBackPress(): Boolean {
        // Returns true only when it has stepped back within the page.
        val view = webView ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"
        private const val ARG_PORTRAIT_LOCKED = "portraitLocked"

        fun newInstance(url: String, title: String?, portraitLocked: Boolean = true) = WebFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
                putBoolean(ARG_PORTRAIT_LOCKED, portraitLocked)
            }
        }
    }
}

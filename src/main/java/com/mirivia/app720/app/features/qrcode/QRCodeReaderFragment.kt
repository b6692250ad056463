/*
 * Reads QR codes from the camera and turns a "type/id" text into navigation to a sheet or category
 * screen, or into an error dialog when the text does not split into exactly two parts.
 * onCreateView builds the scanner, registers this fragment as its result handler and limits
 * decoding to QR codes. onResume starts the camera and sets the toolbar title, and onPause stops
 * the camera. Because the scanner pauses its preview after each decode, handleResult always ends
 * by resuming it.
 */
package com.mirivia.app720.app.features.qrcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.AppNavigator
import com.mirivia.tribe_bnb.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.afollestad.materialdialogs.MaterialDialog
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Hosts the scanner view and receives each decoded code through handleResult(). A decoded code has the form
 * "type/id".
 */
class QRCodeReaderFragment : Fragment(), ZXingScannerView.ResultHandler {
    private var scanner: ZXingScannerView? = null
    private lateinit var activity: AppActivity

    companion object {
        private val TAG = "QRCodeReaderFragment"
        fun getTagName() = TAG

        private const val SHEET_TYPE = "sheet"
        private const val GALLERY_TYPE = "gallery"
        private const val CATEGORY_TYPE = "category"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        scanner = ZXingScannerView(getActivity())
        scanner!!.setResultHandler(this)
        // Other barcode formats are not decoded at all, so they never reach handleResult.
        scanner!!.setFormats(listOf(BarcodeFormat.QR_CODE))
        return scanner
    }

    override fun onPause() {
        super.onPause()

        // This releases the camera while the fragment is not in the foreground; onResume starts it
        // again.
        scanner?.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        scanner?.startCamera()

        // This is looked up in the host activity's layout, not in the scanner view.
        val title = activity.findViewById<TextView>(R.id.textViewToolbarTitle)
        title.text = activity.getString(R.string.title_qrcode)
    }

    override fun handleResult(rawResult: Result?) {
        // A null or empty text skips parsing and shows no dialog, but still reaches the preview
        // restart below.
        if (rawResult?.text != null) {
            val qrCode = rawResult.text

            if (qrCode.isNotEmpty()) {
                // Kotlin's split keeps empty parts. So "sheet/42" gives ["sheet", "42"], "sheet/"
                // gives ["sheet", ""] with an empty id, and "a/b/c" or "abc" gives a size other
                // than 2.
                val components = qrCode.split("/".toRegex()).toTypedArray()
                if (components.size == 2) {
                    val type = components[0]
                    val id = components[1]

                    when {
                        // Gallery codes open through the same sheet route. A two-part code with
                        // any other type matches no branch and does nothing, with no dialog.
                        type == SHEET_TYPE || type == GALLERY_TYPE ->
                            AppNavigator.openSheet(activity, id, null)
                        type == CATEGORY_TYPE ->
                            AppNavigator.openCategory(activity, id)
                    }
                } else {
                    // Reached only when the part count is not 2. An unknown type with two parts
                    // does not come here.
                    showInvalidCodeDialog()
                }
            }
        }

        // Restart scanning for the next code
        scanner?.resumeCameraPreview(this)
    }

    private fun showInvalidCodeDialog() {
        // The builder is configured in place, and show() on it builds and displays the dialog in
        // one step.
        val dialog = MaterialDialog.Builder(activity).apply {
            title("QRCode invalide")
            content("Ce QRCode n'est pas compatible avec cette application")
            cancelable(true)
            positiveText(getString(android.R.string.ok))
        }

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before onResume and handleResult(), which both use activity. Throws if the host is not an
        // AppActivity.
        activity = getActivity() as AppActivity
    }
}

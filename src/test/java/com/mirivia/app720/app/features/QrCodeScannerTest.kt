/*
 * Grants the camera permission, opens the QR code scanner and passes decoded results straight to
 * handleResult. scan() first does what the scanner view does when it hands a code over: it clears
 * the private result handler and stops the preview. It then checks that handling the code
 * registered the fragment again. Codes naming a sheet, gallery or category open that screen, which
 * scan() leaves with back. Malformed or unknown codes keep the scanner and show dialogs, and the
 * checks compare successive latest dialogs. A pause-to-resume cycle at the end must give the
 * scanner a camera wrapper again.
 */
package com.mirivia.app720.app.features

import android.Manifest
import android.app.AlertDialog
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.mirivia.app720.AppTestRunner
import com.mirivia.app720.app.AppNavigator
import com.mirivia.app720.app.features.qrcode.QRCodeReaderFragment
import com.mirivia.app720.app.screen.ItemsFragment
import com.mirivia.tribe_bnb.R
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(AppTestRunner::class)
class QrCodeScannerTest {
    @Test
    fun scannedCodesOpenTheirScreensAndScanningResumes() {
        val controller = appController()
        val activity = controller.get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        AppNavigator.openQrCodeScanner(activity)
        ShadowLooper.idleMainLooper()
        // ZXingScannerView's private handler field is made accessible once, then read and written
        // for each scan.
        val handler = field(ZXingScannerView::class.java, "mResultHandler")
        fun current(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // As the scanner view hands a code over: handler dropped, preview stopped.
        fun scan(text: String): Fragment {
            val reader = current() as QRCodeReaderFragment
            val scanner = reader.view as ZXingScannerView
            handler.set(scanner, null)
            scanner.stopCameraPreview()
            reader.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
            assertSame(reader, handler.get(scanner))
            ShadowLooper.idleMainLooper()
            // The screen that opened is returned for checks, and back is pressed so the next scan
            // starts from the scanner.
            return current().also { if (it !== reader) activity.onBackPressed(); ShadowLooper.idleMainLooper() }
        }
        // Both sheet and gallery codes open a screen whose sheetId argument is the text after the
        // slash.
        assertEquals(listOf("1-about", "1-reception"), listOf("sheet/1-about", "gallery/1-reception").map { scan(it).requireArguments().getString("sheetId") })
        assertTrue(scan("category/1-plages") is ItemsFragment)
        // A code with an extra path segment is rejected with the "QRCode invalide" dialog.
        scan("sheet/1/2")
        val invalid = ShadowDialog.getLatestDialog()
        assertEquals("QRCode invalide", shadowOf(invalid as AlertDialog).title)
        scan("nonsense")
        val again = ShadowDialog.getLatestDialog()
        assertNotSame(invalid, again)
        // These two codes keep the scanner and show no dialog beyond the one checked just before.
        assertTrue(scan("other/1") is QRCodeReaderFragment && scan("") is QRCodeReaderFragment)
        assertSame(again, ShadowDialog.getLatestDialog())
        assertEquals(activity.getString(R.string.title_qrcode), activity.findViewById<TextView>(R.id.textViewToolbarTitle).text)
        controller.pause().stop().start().resume()
        // After a full pause, stop, start and resume, the scanner view gets a camera wrapper
        // again. until polls for it.
        until { field(BarcodeScannerView::class.java, "mCameraWrapper").get(current().view) != null }
    }
}

/*
 * Stand-in for the Google Play services code scanner (GmsBarcodeScanning and its camera screen), as
 * a shadow for the tests and the start: startScan gives a QR code whose raw text is `text`, and is
 * cancelled when no text was given.
 */
package app.sound.stubs

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class Scanner {
    companion object {
        /** The text of the code held up to the camera; null cancels the scan. */
        var text: String? = null

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
            override fun startScan(): Task<Barcode> = text?.let { Tasks.forResult(Barcode(code(it))) } ?: Tasks.forCanceled()
            override fun getOptionalFeatures() = arrayOf<Feature>()
        }

        private fun code(text: String) = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
            when (m.name) {
                "getRawValue", "getDisplayValue" -> text
                "getFormat" -> Barcode.FORMAT_QR_CODE
                "getValueType" -> Barcode.TYPE_TEXT
                else -> null
            }
        } as BarcodeSource
    }
}

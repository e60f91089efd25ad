/*
 * Launches the camera's preview capture once, decodes the returned bitmap in the result callback
 * on the main thread, and finishes in every case, so the caller gets a result whether or not a
 * code was found.
 */
package com.dallelix.rental

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Reads an order code: takes a picture with the device's camera app and decodes the barcode or QR
 * code in its pixels with zxing. Found: RESULT_OK with barcode_value; none: a toast and
 * RESULT_CANCELED.
 */
class CameraScanActivity : AppCompatActivity() {

    /**
     * TakePicturePreview hands back a small bitmap in memory, or null when the user backs out, and
     * null skips decoding entirely.
     */
    private val takePreview = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val code = bitmap?.let { decode(it) }
        if (code != null) {
            setResult(RESULT_OK, Intent().putExtra("barcode_value", code))
        } else {
            Toast.makeText(this, "未识别到订单码", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) takePreview.launch(null)
    }

    private fun decode(bitmap: Bitmap): String? {
        // getPixels fills one packed ARGB int per pixel, row by row with a stride equal to the
        // width, which is the layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            // TRY_HARDER spends more time searching the image; ReaderException covers no code
            // found as well as checksum and format errors, and all of them become null.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }
}

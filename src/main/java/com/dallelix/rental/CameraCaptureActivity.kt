/*
 * Runs a loop between this activity and the camera app. launchCamera() makes a new file under
 * files/photos, remembers it in current and hands its FileProvider URI to the TakePicture
 * contract. The result callback then either records the photo and launches the camera again, or
 * ends the session. The three lists grow together, one entry per accepted photo, so index i of
 * each describes the same picture.
 */
package com.dallelix.rental

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * Takes photos with the device's camera app, opening it again after each picture until the user
 * backs out. Returns RESULT_OK with the parallel extras photo_paths, photo_timestamps and
 * photo_hashes (SHA-256 hex), or RESULT_CANCELED when no picture was taken.
 */
class CameraCaptureActivity : AppCompatActivity() {

    private val paths = ArrayList<String>()
    /**
     * Kept as a LongArray so it can go into the extras as is; each += makes a new array one
     * element longer.
     */
    private var timestamps = LongArray(0)
    private val hashes = ArrayList<String>()
    private var current: File? = null

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = current
        // A zero-length file counts as no picture, even when the camera reports success.
        if (saved && file != null && file.length() > 0) {
            paths.add(file.absolutePath)
            timestamps += System.currentTimeMillis()
            hashes.add(sha256(file))
            launchCamera()
        } else {
            // Backing out of the camera leaves an empty file behind, and ends the session.
            file?.delete()
            if (paths.isEmpty()) {
                setResult(RESULT_CANCELED)
            } else {
                setResult(RESULT_OK, Intent()
                    .putStringArrayListExtra("photo_paths", paths)
                    .putExtra("photo_timestamps", timestamps)
                    .putStringArrayListExtra("photo_hashes", hashes))
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so a recreated activity does not open a second camera.
        if (savedInstanceState == null) launchCamera()
    }

    private fun launchCamera() {
        val dir = File(filesDir, "photos").apply { mkdirs() }
        // The photo count in the name keeps files apart even within one millisecond, e.g.
        // IMG_..._0.jpg and then IMG_..._1.jpg.
        val file = File(dir, "IMG_${System.currentTimeMillis()}_${paths.size}.jpg")
        current = file
        takePicture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
    }

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}

/*
 * Shared Robolectric helpers: pumping the main looper until a condition holds, playing a
 * started-for-result activity and the camera's answer to it, reading the latest dialog or toast
 * text, and clearing static state between tests. playStarted and cameraAnswers each take the next
 * recorded started-for-result intent, so calls must follow the order in which the code under test
 * starts activities. resetAfterTest belongs in every @After.
 */
package com.dallelix.rental

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.dallelix.rental.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Room and the uploads post to the main looper from their own threads: pump it until [cond]. */
fun idleUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // The deadline uses wall-clock time, and the condition is always checked at least once before
    // failing.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs everything posted so far; the sleep below gives background threads time to post
        // more.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/**
 * Plays the activity that [from] started for a result (its class must be [cls]): [drive] works it,
 * and what it finishes with goes back to [from], as Android hands a result back.
 */
fun <T : Activity> playStarted(from: Activity, cls: Class<T>, drive: (T) -> Unit) {
    val started = shadowOf(from).nextStartedActivityForResult
    // A null component also fails this check.
    assertEquals(cls.name, started.intent.component?.className)
    // Built from the started intent, so its extras reach the new activity.
    val activity = Robolectric.buildActivity(cls, started.intent).setup().get()
    drive(activity)
    if (!activity.isFinishing) fail("${cls.simpleName} did not finish")
    // Hands back the original intent so Robolectric can match the request code, then passes the
    // finished activity's result code and data.
    shadowOf(from).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    // Runs the result callbacks that were posted on the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The device's camera app, answering the latest intent that [activity] sent it. */
fun cameraAnswers(activity: Activity, resultCode: Int, data: Intent? = null, write: ((Intent) -> Unit)? = null) {
    val request = shadowOf(activity).nextStartedActivityForResult
    // write runs before the result is delivered, as a camera fills its output before returning.
    write?.invoke(request.intent)
    shadowOf(activity).receiveResult(request.intent, resultCode, data)
}

fun latestDialogMessage(): String =
    ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

/**
 * Returns the text of a toast whose view is a TextView, or "" if there is no toast or its view is
 * another type.
 */
fun latestTopToast(): String = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString() ?: ""

/**
 * lifecycle's AndroidViewModelFactory keeps the first Application in a static, FileProvider caches
 * each authority's folders, and AppDatabase and UploadManager are singletons: clear them so that
 * the next test starts on its own app and its own data folder.
 */
fun resetAfterTest() {
    // Cancelled first, so no running upload touches state while it is being cleared.
    UploadManager.cancelUpload()
    // Clears FileProvider's static cache of authority folders, which would otherwise point at the
    // previous test's data folder.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    // Closed before nulling, so the old database does not stay open once the next test creates its
    // own.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
        (it.get(null) as AppDatabase?)?.close()
        it.set(null, null)
    }
}

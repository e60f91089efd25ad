/*
 * Checks the settings screen and the crash logger, each on a fresh Robolectric application. The
 * settings test opens SettingsActivity twice, to see that a saved address is applied to ApiClient
 * at once and shown again on reopening. The crash test swaps in a stub default handler, lets
 * CrashLogger wrap it, and expects an exception thrown on another thread to be written to the log
 * file and then handed on. tearDown clears shared singletons after each test.
 */
package com.dallelix.rental

import android.widget.EditText
import com.dallelix.rental.network.ApiClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsAndCrashTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetAfterTest()

    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun settingsShowsSavesAndRefusesBlank() {
        var settings = openSettings()
        val default = settings.findViewById<EditText>(R.id.editServerUrl).text.toString()
        // The field starts with the stored address, and cloud storage is off before any save.
        assertEquals(SettingsManager.getServerUrl(app), default)
        assertFalse(SettingsManager.isCloudStorageEnabled(app))

        // The padding must be trimmed before saving.
        settings.findViewById<EditText>(R.id.editServerUrl).setText(" 127.0.0.1:9000 ")
        settings.findViewById<android.view.View>(R.id.buttonSave).performClick()
        assertEquals("127.0.0.1:9000", SettingsManager.getServerUrl(app))
        assertEquals("http://127.0.0.1:9000/", ApiClient.baseUrl)
        // A valid save is also expected to switch cloud storage on and close the screen.
        assertTrue(SettingsManager.isCloudStorageEnabled(app))
        assertTrue(settings.isFinishing)

        settings = openSettings()
        assertEquals("127.0.0.1:9000", settings.findViewById<EditText>(R.id.editServerUrl).text.toString())
        // Blank after trimming is refused with a toast, the old address is kept, and the screen
        // stays open.
        settings.findViewById<EditText>(R.id.editServerUrl).setText("  ")
        settings.findViewById<android.view.View>(R.id.buttonSave).performClick()
        assertEquals("请输入服务器地址", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.1:9000", SettingsManager.getServerUrl(app))
        assertFalse(settings.isFinishing)
    }

    @Test
    fun uncaughtExceptionIsLoggedThenPassedOn() {
        // Restored in finally, so the stub handler never outlives this test.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
            // init runs after the stub is installed, so the stub is the handler that CrashLogger
            // is expected to pass exceptions on to.
            CrashLogger.init(app)
            val boom = IllegalStateException("boom on a worker")
            // The uncaught handler runs on the dying thread before join returns, so both the log
            // and passedOn are set by the time the assertions run.
            Thread({ throw boom }, "worker-7").apply { start(); join() }
            assertSame(boom, passedOn)
            val log = File(app.filesDir, CrashLogger.FILE_NAME).readText()
            // Each log entry must name the thread in brackets and carry the exception class and
            // message.
            assertTrue(log.contains("[worker-7]") && log.contains("IllegalStateException: boom on a worker"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}

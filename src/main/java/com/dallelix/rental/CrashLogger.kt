/*
 * Installs one process-wide handler for uncaught exceptions. init() takes only filesDir from the
 * context, so the log's path is fixed when it runs.
 */
package com.dallelix.rental

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends every uncaught exception, on any thread, to crash.log in the app's files folder with its
 * time, thread and stack trace, then hands it on to the handler that was installed before.
 */
object CrashLogger {
    const val FILE_NAME = "crash.log"

    fun init(context: Context) {
        val file = File(context.filesDir, FILE_NAME)
        // Captured before the new handler is installed; reading it afterwards would make the
        // handler call itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // A new formatter for each crash, because SimpleDateFormat is not thread-safe and
                // crashes can come from any thread.
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                file.appendText("=== $time [${thread.name}] ===\n${e.stackTraceToString()}\n")
            } catch (_: Exception) {
                // A full disk must not keep the crash from the previous handler.
            }
            previous?.uncaughtException(thread, e)
        }
    }
}

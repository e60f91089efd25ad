/*
 * Forwards info and error messages unchanged to android.util.Log, under the tag the caller passes.
 */
package com.dallelix.rental

import android.util.Log

/** The app's log, written to android.util.Log under the caller's tag. */
object AppLogger {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}

package com.dallelix.rental

import android.app.Application

/**
 * Application class.
 * Initializes the crash logger.
 */
class RentalApp : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // Initialize crash handler
        try {
            // Any init failure is swallowed so startup continues without crash logging.
            CrashLogger.init(applicationContext)
        } catch (e: Exception) {
            // Ignore
        }
    }
}

package com.dallelix.rental

import android.content.Context
import android.content.SharedPreferences

object SettingsManager {
    private const val PREFS_NAME = "rental_scanner_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val DEFAULT_SERVER_URL = "http://192.168.1.100:8001/"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getServerUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    fun setServerUrl(ctx: Context, url: String) {
        // apply() writes to disk in the background, but the new value can be read back right away.
        prefs(ctx).edit().putString(KEY_SERVER_URL, url).apply()
    }

    /** Settings has no cloud switch: sync to the server is on once an address has been saved. */
    fun isCloudStorageEnabled(ctx: Context): Boolean = prefs(ctx).contains(KEY_SERVER_URL)
}

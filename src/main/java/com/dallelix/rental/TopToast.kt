/*
 * Builds the toast's view by hand as a padded TextView, white text on the type's colour, and
 * places it near the top centre.
 */
package com.dallelix.rental

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/** A short toast at the top of the screen; its colour tells information from success. */
object TopToast {
    enum class Type(val color: Int) {
        INFO(0xFF1D4ED8.toInt()),
        SUCCESS(0xFF047857.toInt())
    }

    @Suppress("DEPRECATION")
    fun show(context: Context, message: String, type: Type) {
        // Converts 12 dp to pixels. At density 2.0 this gives 24 px, and the toast then sits 6 ×
        // 24 = 144 px below the top.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            text = message
            setTextColor(Color.WHITE)
            setBackgroundColor(type.color)
            setPadding(padding, padding, padding, padding)
        }
        Toast(context).apply {
            view = text
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, padding * 6)
        }.show()
    }
}

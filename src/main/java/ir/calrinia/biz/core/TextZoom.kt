/*
 * The WebView's text zoom. The user's choice ("normal", "large" or "system") is kept in AppPrefs;
 * "system" follows the system font scale. apply sets the chosen percent on the WebView's settings.
 */
package ir.calrinia.biz.core

import android.content.Context
import android.webkit.WebView
import kotlin.math.roundToInt

object TextZoom {
    private const val CHOICE = "text_zoom"
    private const val LARGE_PERCENT = 120

    /** The stored choice; "system" until the user picks another. */
    fun choice(context: Context): String = AppPrefs.getString(context, CHOICE) ?: "system"

    fun setChoice(context: Context, choice: String) = AppPrefs.putString(context, CHOICE, choice)

    /** The system font scale as a percent, e.g. 1.15 gives 115. */
    fun systemPercent(context: Context): Int =
        (context.resources.configuration.fontScale * 100).roundToInt()

    fun percent(context: Context): Int = when (choice(context)) {
        "normal" -> 100
        "large" -> LARGE_PERCENT
        else -> systemPercent(context)
    }

    fun apply(context: Context, webView: WebView) {
        webView.settings.textZoom = percent(context)
    }
}

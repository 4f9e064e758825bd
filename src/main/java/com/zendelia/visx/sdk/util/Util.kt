/*
 * Groups three helpers that share no state: hiding the soft keyboard for an ad view, opening a URL
 * with an ACTION_VIEW intent while remote-logging the outcome, and reading the application's
 * label. hideKeyboard and openInBrowser catch exceptions and report them through logs instead of
 * throwing.
 */
package com.zendelia.visx.sdk.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

/**
 * Utility class with methods to open web links in a browser, hide the keyboard and read the app name.
 *
 * Util.kt
 */
internal object Util {

    /**
     * Hides keyboard
     */
    @JvmStatic
    fun hideKeyboard(context: Context, view: VisxAdView) {
        try {
            // If the service is missing, the cast fails and the catch below handles it, so the
            // caller never sees the exception.
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            Log.d("VISX_SDK --->", "InputMethodManager is null")
        }
    }

    /**
     * Returns true as soon as startActivity returns and false on any exception, such as no
     * activity being able to handle the URL.
     */
    @JvmStatic
    fun openInBrowser(manager: VisxAdSDKManager, url: String, addToLog: Boolean): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            manager.context.startActivity(intent)
            // When addToLog is set, an extra MRAID log line is written before the landing-page
            // line, on both the success and failure paths.
            if (addToLog) {
                VISXLog.log(LogType.REMOTE_LOGGING, "Util",
                    "MraidOpenSuccess Additional info: " + url,
                    VisxLogLevel.DEBUG, "canOpenURLInBrowser()", manager)
            }
            VISXLog.log(LogType.REMOTE_LOGGING, "Util",
                "LandingPageSuccess URL: " + url,
                VisxLogLevel.DEBUG, "canOpenURLInBrowser()", manager)
            true
        } catch (e: Exception) {
            if (addToLog) {
                // Failures are logged at INFO with the full stack trace, while successes are
                // logged at DEBUG.
                VISXLog.log(LogType.REMOTE_LOGGING, "Util",
                    "MraidOpenFailed Additional info: "
                        + url + " Exception: " + Log.getStackTraceString(e),
                    VisxLogLevel.INFO, "canOpenURLInBrowser()", manager)
            }
            VISXLog.log(LogType.REMOTE_LOGGING, "Util",
                "LandingPageFailed Additional info: "
                    + url + " Exception: " + Log.getStackTraceString(e),
                VisxLogLevel.INFO, "canOpenURLInBrowser()", manager)
            false
        }
    }

    @JvmStatic
    fun getAppName(context: Context?): String? {
        // A null context also gives 0 here, so the method returns null.
        val labelRes = context?.applicationInfo?.labelRes ?: 0
        return when (labelRes) {
            // Without a label resource, a missing label yields null so callers can use their fallback
            0 -> context?.applicationInfo?.nonLocalizedLabel?.toString()
            else -> context?.getString(labelRes)
        }
    }
}

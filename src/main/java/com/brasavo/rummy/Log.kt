/*
 * Sends the app's log lines to up to three places: Android's system log, Firebase Crashlytics
 * breadcrumbs, and a native console reached through an external function. d writes to the system
 * log and the native console. i and w also add a Crashlytics breadcrumb. e builds its text from
 * the throwable's message and parameters and, unless told not to, also records the throwable as a
 * non-fatal Crashlytics report. v writes nothing. System log output is cut into 1000-character
 * pieces, while Crashlytics and the native console get the full text as "tag: [LEVEL] message".
 */
package com.brasavo.rummy

import androidx.annotation.Keep
import com.brasavo.rummy.analytics.Crashlytics

@Keep
object Log {
    /**
     * Each level carries the matching android.util.Log priority for println, and its name becomes
     * the bracketed label in Crashlytics and console lines.
     */
    private enum class Level(val priority: Int) {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR)
    }

    private const val MESSAGE_MAX_LEN = 1000

    @JvmStatic
    fun v(@Suppress("UNUSED_PARAMETER") tag: String, @Suppress("UNUSED_PARAMETER") msg: String) {
        // in-app verbose logging disabled
    }

    /**
     * Debug lines skip Crashlytics, so they never appear as breadcrumbs in crash reports.
     */
    @JvmStatic
    fun d(tag: String, msg: String) {
        val level = Level.DEBUG
        logToSystemLog(tag, level, msg)
        logToCocosConsole(tag, level, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        val level = Level.INFO
        logToSystemLog(tag, level, msg)
        logToCrashlytics(tag, level, msg)
        logToCocosConsole(tag, level, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        val level = Level.WARN
        logToSystemLog(tag, level, msg)
        logToCrashlytics(tag, level, msg)
        logToCocosConsole(tag, level, msg)
    }

    @JvmStatic
    fun e(tag: String, exception: Throwable) {
        e(tag, exception, emptyMap(), true)
    }

    @JvmStatic
    fun e(tag: String, exception: Throwable, parameters: Map<String, Any> = emptyMap(), reportToCrashlytics: Boolean = true) {
        // For a RummyException, its own params are added to the caller's map. Kotlin map plus lets
        // the right side win, so on a shared key the exception's value replaces the caller's.
        val params = if (exception is RummyException) parameters + exception.params
        else parameters

        // With message "boom" and params {id=3}, this reads "boom params: {id=3}". A throwable
        // without a message gives "null params: {}".
        val message = "${exception.message} params: $params"
        val level = Level.ERROR
        logToSystemLog(tag, level, message)
        // The report is recorded before the breadcrumb below is written.
        if (reportToCrashlytics) {
            Crashlytics.reportException(exception, params)
        }
        logToCrashlytics(tag, level, message)
        logToCocosConsole(tag, level, message)
    }

    private fun logToSystemLog(tag: String, level: Level, message: String) {
        // A 2500-character message prints as pieces of 1000, 1000 and 500 under the same tag and
        // priority. An empty message yields no pieces, so nothing reaches the system log.
        for (chunk in message.chunkedSequence(MESSAGE_MAX_LEN)) {
            android.util.Log.println(level.priority, tag, chunk)
        }
    }

    private fun logToCrashlytics(tag: String, level: Level, message: String) {
        Crashlytics.log("$tag: [${level.name}] $message")
    }

    /**
     * Implemented in native code; it receives the already formatted "tag: [LEVEL] message" line.
     */
    @JvmStatic
    private external fun logToCocosConsole(text: String)

    private fun logToCocosConsole(tag: String, level: Level, message: String) {
        logToCocosConsole("$tag: [${level.name}] $message")
    }
}

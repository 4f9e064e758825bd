/*
 * Static wrapper over Firebase Crashlytics for the user id, custom keys, breadcrumb lines and
 * non-fatal reports, exposed through @JvmStatic for Java and native callers. reportException
 * writes every map entry as a string custom key before recording the throwable, so those keys are
 * set when the report is taken. reportError sends a message and a Bundle down the same path.
 */
package com.brasavo.rummy.analytics

import android.os.Bundle
import androidx.annotation.Keep
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

@Keep
object Crashlytics {
    @JvmStatic
    fun setUserId(userId: String) {
        Firebase.crashlytics.setUserId(userId)
    }

    @JvmStatic
    fun setCustomKey(key: String, value: String) {
        Firebase.crashlytics.setCustomKey(key, value)
    }

    @JvmStatic
    fun setCustomKey(key: String, value: Float) {
        Firebase.crashlytics.setCustomKey(key, value)
    }

    @JvmStatic
    fun setCustomKey(key: String, value: Int) {
        Firebase.crashlytics.setCustomKey(key, value)
    }

    @JvmStatic
    fun log(msg: String) {
        Firebase.crashlytics.log(msg)
    }

    @JvmStatic
    fun reportException(exception: Throwable, map: Map<String, Any>?) {
        map?.entries?.forEach { entry -> setCustomKey(entry.key, entry.value.toString()) }
        Firebase.crashlytics.recordException(exception)
    }

    /**
     * Each Bundle value is turned into a string; a Bundle {a=3} sets key "a" to "3", and a null
     * value becomes "null". A null Bundle records the exception with no keys.
     */
    @JvmStatic
    fun reportError(error: String, parameters: Bundle?) =
        reportException(Exception(error), parameters?.keySet()?.associateWith { parameters.get(it).toString() })

    @JvmStatic
    fun crash() {
        throw RuntimeException("Test Crash")
    }
}

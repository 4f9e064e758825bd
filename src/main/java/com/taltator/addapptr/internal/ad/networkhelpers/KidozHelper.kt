/*
 * Starts the Kidoz SDK once for the process from a gameId:key string and remembers the string in
 * adIdInUse. A later call with a different string returns an error. A later call with the same
 * string returns success without initializing again. The init listener only logs, so Success means
 * the call was made, not that initialization finished.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import android.content.Context
import android.util.Log
import com.taltator.addapptr.internal.module.ActionResult
import com.taltator.addapptr.internal.module.Logger
import com.kidoz.sdk.api.Kidoz
import com.kidoz.sdk.api.SDKInitializationListener

internal object KidozHelper {

    private var adIdInUse: String? = null

    /**
     * Initializes Kidoz with gameId and key
     * @param context Context used for initialization
     * @param adId Args passed to the ad SDK Init formatted as `$gameId:$key`
     */
    @Synchronized
    fun initialize(context: Context, adId: String): ActionResult {
        // The mismatch check runs before parsing, so once "g1:k1" is in use, "g2:k2" fails here
        // even though it is well formed.
        adIdInUse?.let {
            if (adId != it) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.log(Log.WARN,
                            Logger.formatMessage(KidozHelper::class.java,
                                    "Kidoz already initialized with different adId. Check your network key configuration."))
                }
                return ActionResult.Error("Kidoz already initialized with different gameId.")
            }
        }
        val parts = adId.split(Regex(":"))

        if (parts.size < 2) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.log(Log.WARN, Logger.formatMessage(KidozHelper::class.java,
                        "not enough arguments for Kidoz config"))
            }
            return ActionResult.Error("Not enough arguments in adId.")
        }
        // An equal adId was already accepted, so a repeat call returns success without a second
        // Kidoz.initialize.
        if (adIdInUse != null) { // Initialization already in progress
            return ActionResult.Success(null)
        }

        // The adId is stored before the asynchronous initialize starts; calls that arrive while it
        // runs take the early return above.
        adIdInUse = adId

        Kidoz.initialize(context, parts[0], parts[1], object : SDKInitializationListener {
            override fun onInitSuccess() {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG,
                            Logger.formatMessage(KidozHelper::class.java, "Kidoz SDK initialized"))
                }
            }

            override fun onInitError(error: String?) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.log(Log.ERROR, Logger.formatMessage(KidozHelper::class.java,
                            "Kidoz SDK failed to initialize: $error"))
                }
            }

        })
        return ActionResult.Success(null)
    }
}

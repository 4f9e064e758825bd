package com.melnoto.sdk

import android.util.Log

/**
 * This is the RTB SDK manager class.
 */
object RTBSDKManager {
    /**
     * @return the version of this sdk
     */
    val sdkVersion: String
        get() = "1.4.7"

    /**
     * INFO is the default threshold; the loader logs at DEBUG.
     */
    internal var logLevel = Log.INFO

    /**
     * Whether GDPR applies. Default: TRUE
     */
    var isGDPRApplies = true

    /**
     * Whether requests are child directed. Default: null
     */
    var isChildDirected: Boolean? = null

    /**
     * Whether the account is paid. Default: null
     */
    var isPaid: Boolean? = null
        /**
         * Readable from outside, but only this object can set it.
         */
        private set

    /**
     * Debug flag. Default value is false.
     */
    internal var debugEnabled: Boolean? = false

    var useGeoLocation = false
}

/*
 * Parses a Gravite RTB key of the form bundleId:placementId and applies shared SDK settings as a
 * side effect. A key with fewer than two parts, or a non-integer placement, is logged and yields
 * null.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import android.util.Log
import com.taltator.addapptr.internal.module.ChildNetworkStopList
import com.taltator.addapptr.internal.module.LocationUtils
import com.taltator.addapptr.internal.module.Logger
import com.melnoto.sdk.RTBSDKManager

internal object GraviteRTBHelper {
    data class ParsedKey(val bundleId: String, val placementId: Int)

    fun setUpAndParseKey(adId: String): ParsedKey? {
        val networkKeyParts = adId.split(":")
        if (networkKeyParts.size >= 2) {
            val bundleId = networkKeyParts[0]
            // "app.bundle:42" yields ParsedKey("app.bundle", 42), while "app.bundle:x" returns
            // null before any SDK setting is changed.
            val placementId = try {
                networkKeyParts[1].toInt()
            } catch (ex: NumberFormatException) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.log(Log.WARN, Logger.formatMessage(this,
                            "Error parsing key for Gravite RTB"), ex)
                }
                return null
            }

            // SDK-wide settings on the shared manager
            RTBSDKManager.setUseGeoLocation(LocationUtils.isGeoTrackingEnabled)
            // These flags are set on every successful parse, so later changes to geo tracking or
            // child direction take effect on the next load.
            RTBSDKManager.setChildDirected(ChildNetworkStopList.isChildDirected)

            return ParsedKey(bundleId, placementId)
        }

        if (Logger.isLoggable(Log.WARN)) {
            Logger.log(Log.WARN, Logger.formatMessage(this,
                    "Not enough arguments for Gravite RTB config! Check your network key configuration."))
        }

        return null
    }
}

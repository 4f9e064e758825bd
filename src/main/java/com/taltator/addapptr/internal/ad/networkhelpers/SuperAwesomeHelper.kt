/*
 * Initializes the AwesomeAds SDK with the current debug flag and parses the network key as an
 * integer placement id, returning Success, or on a non-numeric key logging a warning and returning
 * Error.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import android.app.Activity
import android.util.Log
import com.taltator.addapptr.internal.module.ActionResult
import com.taltator.addapptr.internal.module.Logger
import tv.superawesome.sdk.publisher.AwesomeAds

object SuperAwesomeHelper {
    var debugEnabled = false

    fun initAndExtractPlacementId(activity: Activity, adId: String): ActionResult<Int> {
        // The SDK is initialized even when the key later fails to parse.
        AwesomeAds.init(activity, debugEnabled)

        try {
            val placementId = adId.toInt()
            return ActionResult.Success(placementId)
        } catch (e: NumberFormatException) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.log(Log.WARN, Logger.formatMessage(SuperAwesomeHelper::class.java, "cannot parse integers for SuperAwesome config"))
            }
        }

        return ActionResult.Error("Cannot parse adId.")
    }
}

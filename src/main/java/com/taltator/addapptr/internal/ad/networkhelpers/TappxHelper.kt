/*
 * Keeps the first app key passed to init for the life of the process and applies COPPA and
 * location-collection settings to the Tappx SDK on each accepted call.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import android.content.Context
import android.util.Log
import com.taltator.addapptr.internal.module.ChildNetworkStopList
import com.taltator.addapptr.internal.module.LocationUtils
import com.taltator.addapptr.internal.module.Logger
import com.tappx.sdk.android.Tappx

object TappxHelper {
    private var appKeyInUse: String? = null

    fun init(context: Context, adId: String): Boolean {
        val currentlyConfiguredAppKey = appKeyInUse
        // A later call with a different key is rejected with false and changes nothing; the same
        // key again passes and reapplies the settings.
        if (currentlyConfiguredAppKey != null && currentlyConfiguredAppKey != adId) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.log(Log.WARN, Logger.formatMessage(TappxHelper::class.java, "Tappx already initialized with different app key. Check your network key configuration."))
            }
            return false
        }

        if (appKeyInUse == null) {
            appKeyInUse = adId
        }

        Tappx.setCoppaCompliance(context, ChildNetworkStopList.isChildDirected)
        Tappx.setCollectLocationEnabled(context, LocationUtils.isGeoTrackingEnabled)
        return true
    }
}

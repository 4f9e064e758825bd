/*
 * Splits a colon-separated network key into app id, app key, placement id and unit id, applies
 * CCPA, TCF and child-directed flags while initializing the Mintegral SDK with the first two, and
 * returns the last two. It also reads an app-open flag from a pipe-separated tracking code.
 * Initialization is synchronized on the object.
 */
package com.taltator.addapptr.internal.ad.networkhelpers

import android.app.Application
import android.util.Log
import com.taltator.addapptr.consent.TCF2ConsentReader
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.taltator.addapptr.internal.module.ChildNetworkStopList
import com.taltator.addapptr.internal.module.Logger
import com.mbridge.msdk.out.MBridgeSDKFactory

object MintegralHelper {

    data class MintegralValues(val placementId: String, val unitId: String)

    @Synchronized
    fun initAndExtractMintegralValues(application: Application, adId: String): ActionResult<MintegralValues> {
        /**
         * For example "a:b:c:d" gives appId a and unitId d, while "x:a:b:c:d:e" uses a to d and
         * ignores e.
         */
        val placementIdParts = adId.split(":")
        // Keys with more than four parts carry an extra leading part, which is skipped
        val (appId, appKey, placementId, unitId) = when {
            // Too few parts return an Error before the SDK is touched.
            placementIdParts.size < 4 -> {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.log(Log.WARN, Logger.formatMessage(MintegralHelper::class.java, "Not enough arguments for Mintegral config! Check your network key configuration."))
                }
                return ActionResult.Error("AdId does not have two required parts")
            }
            placementIdParts.size == 4 -> placementIdParts
            else -> placementIdParts.subList(1, 5)
        }

        MBridgeSDKFactory.getMBridgeSDK().apply {
            getMBConfigurationMap(appId, appKey).also {
                // Unknown CCPA consent leaves do-not-track unset; otherwise it is the inverse of
                // consent.
                ConsentHelper.hasCCPAConsent?.let { consent ->
                    setDoNotTrackStatus(!consent)
                }

                // 867 is the TCF vendor id checked for Mintegral
                if (TCF2ConsentReader(application).consentForVendor(867)) {
                    setConsentStatus(application, 1)
                } else {
                    setConsentStatus(application, 0)
                }

                init(it, application)
                setCoppaStatus(application, ChildNetworkStopList.isChildDirected)
            }
        }

        return ActionResult.Success(MintegralValues(placementId, unitId))
    }

    fun isAppOpen(trackCode: String?): Boolean {
        if (trackCode == null) {
            return false
        }

        try {
            // trackCode holds "key=value" pairs separated by '|'
            val mappedValues = trackCode.split("|").associate {
                // A pair without '=' throws on arr[1] and yields false; a repeated key keeps its
                // last value, so "isAppOpen=1|isAppOpen=0" gives false.
                val arr = it.split("=")
                Pair(arr[0], arr[1])
            }

            return mappedValues["isAppOpen"] == "1"
        } catch (e: Exception) {
            return false
        }
    }

}

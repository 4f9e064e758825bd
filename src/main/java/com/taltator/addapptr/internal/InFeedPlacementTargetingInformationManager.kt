/*
 * Builds per-network targeting for an in-feed banner request. Keyword targeting is taken from the
 * request only when its delegate approves the network or, if there is no delegate, when the
 * network passes the controller's whitelist. Content URLs are attached either way.
 */
package com.taltator.addapptr.internal

import android.util.Log
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerRequestDelegate
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.TargetingInformation

internal class InFeedPlacementTargetingInformationManager(private val request: BannerRequest?) :
        PlacementTargetingInformationManager(null) {

    override fun getSpecificTargetingInformation(network: AdNetwork): TargetingInformation? {
        val request = this.request
        // Without a request nothing can be built, so the miss is logged at error level and null is
        // returned.
        if (request == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.log(Log.ERROR, Logger.formatMessage(this, "Request is null, cannot get targeting information"))
            }
            return null
        }

        val delegate: BannerRequestDelegate? = request.delegate
        val targetingInfo: Map<String, List<String>>? = if (delegate != null) {
            if (delegate.shouldUseTargeting(request, network)) request.targetingInformation else null
        } else {
            // An empty whitelist admits every network; otherwise only listed networks receive the
            // request's keyword map.
            if (AdController.networkWhitelistForTargeting.isEmpty() ||
                    AdController.networkWhitelistForTargeting.contains(network)) {
                request.targetingInformation
            } else {
                null
            }
        }

        // A result is returned if any of the three parts is present. For example, keywords
        // filtered out but a content URL set still yields an object with a null map.
        if (targetingInfo != null || request.contentTargetingUrl != null ||
                request.multiContentTargetingUrls != null) {
            return TargetingInformation(targetingInfo, request.contentTargetingUrl, request.multiContentTargetingUrls)
        }

        return null
    }

}

/*
 * Wraps one RTB bidder adapter with its own copy of an ad config whose ad id comes from the
 * adapter and whose network becomes ADMOBBIDDING when the bidder is named "Admob".
 */
package com.taltator.addapptr.internal.ad.networkhelpers.bidderconfigmanager

import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.internal.config.AdConfig
import com.melnoto.sdk.protocols.RTBDSPAdProtocol

class RTBBidderConfig(private val adapter: RTBDSPAdProtocol, originalConfig: AdConfig) {
    var name: String = adapter.bidderName
    var config: AdConfig

    init {
        config = originalConfig.copy()
        val network = getNetwork(adapter.bidderName)
        if (network != null) {
            config.network = network
        }
        // A null adapter id becomes an empty string.
        config.adId = adapter.adID ?: ""
    }

    companion object {
        fun getNetwork(name: String): AdNetwork? {
            return when (name) {
                "Admob" -> AdNetwork.ADMOBBIDDING
                else -> null
            }
        }
    }
}

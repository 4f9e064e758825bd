/*
 * Holds one bidder config per adapter and tracks which network and bidder served or should serve
 * the next request; getConfig returns the matching bidder's config, or the base config when no
 * bidder name matches.
 */
package com.taltator.addapptr.internal.ad.networkhelpers.bidderconfigmanager

import com.taltator.addapptr.internal.config.AdConfig
import com.melnoto.sdk.protocols.RTBDSPAdProtocol

class RTBRequestConfigManager(private val config: AdConfig, bidders: List<RTBDSPAdProtocol>) {
    var currentBidderName: String? = null
        private set
    private var currentNetworkName: String? = null
    private val graviteSDKName = "Gravite"
    private var biddersConfig = arrayListOf<RTBBidderConfig>()

    init {
        biddersConfig.addAll(bidders.map { RTBBidderConfig(it, config) })
    }

    fun didLoadAd(network: String, bidder: String) {
        currentNetworkName = network
        currentBidderName = when (bidder.isEmpty()) {
            true -> null
            false -> bidder
        }
    }

    fun didFailToLoad(network: String) {
        // After a failure on Gravite, the next network is drawn at random from Gravite plus all
        // bidder names, so with two bidders each choice has a one-in-three chance.
        currentNetworkName = if (network == graviteSDKName) {
            mutableListOf(graviteSDKName).let { list ->
                list.addAll(biddersConfig.map { it.name })
                list.shuffle()
                list.first()
            }
        } else {
            network
        }

        currentBidderName = null
    }

    fun getConfig(): AdConfig {
        return biddersConfig.firstOrNull { it.name == currentNetworkName }?.config ?: config
    }
}

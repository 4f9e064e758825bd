/*
 * Wraps a real-time-bidding fullscreen ad from the melnoto SDK as a FullscreenAd. loadInternal
 * parses the ad id into a key and builds a request configuration. It adds any AdMob bidding
 * adapters read from config.extraInfo and starts the load. Results come back through the delegate
 * from createListener, which sets price, tells the RTBRequestConfigManager which bidder won or
 * that loading failed, and notifies listeners. The config manager later supplies the bidder name
 * and reporting config, and the adapter list gets pause and resume calls.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import com.taltator.addapptr.PriceInfo
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.ad.FullscreenAd
import com.taltator.addapptr.internal.ad.networkhelpers.GraviteRTBHelper
import com.taltator.addapptr.internal.ad.networkhelpers.bidderconfigmanager.RTBRequestConfigManager
import com.taltator.addapptr.internal.config.AdConfig
import com.taltator.addapptr.internal.module.AdNetworkConfigurationsHelper
import com.melnoto.sdk.RTBBidInfo
import com.melnoto.sdk.RTBFullscreenAd
import com.melnoto.sdk.RTBFullscreenDelegate
import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol

class GraviteRTBFullscreen : FullscreenAd() {

    /**
     * Set on each load and cleared by unloadInternal; showInternal returns false while it is null.
     */
    private var interstitial: RTBFullscreenAd? = null
    /**
     * Stays null if the key fails to parse, so getBidderName and getConfigForReporting then return
     * null.
     */
    private var configManager: RTBRequestConfigManager? = null
    private var adapters: List<RTBDSPInterstitialProtocol>? = null

    /**
     * Filled from the winning bid's CPM, always in USD, when an ad is received.
     */
    override var price: Ad.Price? = null

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        val rtbKey = GraviteRTBHelper.setUpAndParseKey(adId)
        // On a parse failure the listener is told and false is returned before any SDK object is
        // created.
        if (rtbKey == null) {
            val message = "Failed to parse GraviteRTB key: $adId"
            notifyListenerThatAdFailedToLoad(message)
            return false
        }

        // Falls back to false when either the network options or the RTB options are absent.
        val forceClosing = AdNetworkConfigurationsHelper.adNetworkOptions?.graviteRTBOptions?.forceCloseButtonForMraid ?: false
        val fullscreenRequestConfiguration = RTBFullscreenRequestConfiguration(rtbKey.placementId, rtbKey.bundleId, forceClosing)
        supplyChainData?.let { fullscreenRequestConfiguration.sellerId = it.accountId }
        adapters = getDSPAdapters(activity, waterfallId)
        // getDSPAdapters always returns a list, possibly empty, so the manager is built on every
        // load that gets past key parsing.
        adapters?.let { configManager = RTBRequestConfigManager(config, it) }

        interstitial = RTBFullscreenAd(activity)
        interstitial?.apply {
            // The delegate and adapters are set before load so the request uses them and its
            // callbacks reach this object.
            delegate = createListener()
            dspAdapters = adapters
            load(fullscreenRequestConfiguration)
        }

        return true
    }

    private fun createListener(): RTBFullscreenDelegate {
        return object : RTBFullscreenDelegate {
            override fun fullscreenAdDidReceiveAd(fullscreenAd: RTBFullscreenAd, bidInfo: RTBBidInfo, networkName: String) {
                // For example, a bid with priceCPM 1.5 gives Price(1.5, USD).
                price = Ad.Price(bidInfo.priceCPM, PriceInfo.Currency.USD)
                // The manager is updated before the loaded notification goes out.
                configManager?.didLoadAd(networkName, bidInfo.bidder)
                notifyListenerThatAdWasLoaded()
            }

            override fun fullscreenAdDidFailToReceiveAd(fullscreenAd: RTBFullscreenAd, error: String, networkName: String) {
                configManager?.didFailToLoad(networkName)
                notifyListenerThatAdFailedToLoad(error)
            }

            override fun fullscreenAdDidRecordClick(fullscreenAd: RTBFullscreenAd, networkName: String) {
                notifyListenerThatAdWasClicked()
            }

            override fun fullscreenAdDidResumeAfterAd(fullscreenAd: RTBFullscreenAd, networkName: String) {}

            override fun fullscreenAdDidPauseForAd(fullscreenAd: RTBFullscreenAd, networkName: String) {
                // Pausing for the ad is what marks it as shown; shown is reported before the pause
                // notification.
                notifyListenerThatAdIsShown()
                notifyListenerPauseForAd()
            }
        }
    }

    /**
     * Turns extraInfo into adapters, e.g. "admobBiddingKey=abc|x=1" yields one AdMobDSPFullscreen
     * with adID "abc"; "x" is ignored, an entry like "a=b=c" is dropped for not splitting into
     * exactly two parts, a null extraInfo gives an empty list, and repeated admobBiddingKey
     * entries give one adapter each.
     */
    private fun getDSPAdapters(activity: Activity, requestId: String): List<RTBDSPInterstitialProtocol> {
        // extraInfo holds "key=value" entries separated by "|"
        val adMobKeysSet = config.extraInfo
            ?.split("|")
            ?.mapNotNull { keyEntry ->
                val keyToParse = keyEntry.split("=")
                if (keyToParse.size == 2) {
                    val (key, value) = keyToParse
                    key to value
                } else null
            }
        val adapters = mutableListOf<RTBDSPInterstitialProtocol>()
        adMobKeysSet?.forEach { kvPair ->
            when (kvPair.first) {
                "admobBiddingKey" -> AdMobDSPFullscreen().apply {
                    adID = kvPair.second
                    adapters.add(this)
                }
            }
        }
        adapters.forEach { protocol ->
            protocol.requestId = requestId
            protocol.activity = activity
        }

        return adapters
    }

    override fun getBidderName(): String? {
        return configManager?.getCurrentBidderName()
    }

    override fun showInternal(): Boolean {
        // Uses the base class's activity property; a null interstitial or a false result from the
        // SDK yields false.
        return interstitial?.show(activity) == true
    }

    override fun unloadInternal() {
        // Only the SDK ad is dropped; adapters and configManager stay until the next load replaces
        // them.
        interstitial = null
    }

    override fun getConfigForReporting(): AdConfig? {
        return configManager?.config
    }

    override fun pause() {
        // Adapters pause before the base class, and resume after it, mirroring the order.
        adapters?.forEach { it.pause() }
        super.pause()
    }

    override fun resume(activity: Activity) {
        super.resume(activity)
        adapters?.forEach { it.resume(activity) }
    }
}

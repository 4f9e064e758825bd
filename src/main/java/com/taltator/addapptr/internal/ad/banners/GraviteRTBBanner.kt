/*
 * Adapts the RTB SDK's banner view to the BannerAd base class. loadInternal parses the ad ID key,
 * maps the requested BannerSize to an RTB size, builds the request configuration and creates the
 * DSP bidder adapters from config.extraInfo. It then wraps those adapters in an
 * RTBRequestConfigManager and starts an RTBBannerView load. Delegate callbacks record the price,
 * tell the config manager which bidder won or failed, and forward the outcome to the base listener
 * notifications. pause, resume and unload are passed on to each adapter, and the config manager
 * supplies the reporting config and bidder name.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Size
import android.view.View
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.PriceInfo
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.GraviteRTBHelper
import com.taltator.addapptr.internal.ad.networkhelpers.bidderconfigmanager.RTBRequestConfigManager
import com.taltator.addapptr.internal.config.AdConfig
import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.RTBBannerView
import com.melnoto.sdk.RTBBannerViewDelegate
import com.melnoto.sdk.RTBBidInfo
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import java.io.IOException

internal class GraviteRTBBanner : BannerAd() {

    private var banner: RTBBannerView? = null

    /**
     * This list is shared with the config manager and the banner view, and kept here so pause,
     * resume and unload reach every adapter.
     */
    private var adapters: List<RTBDSPBannerProtocol>? = null

    /**
     * Stays null until loadInternal runs, so the two reporting getters return null before a load.
     */
    private var configManager: RTBRequestConfigManager? = null

    override var price: Ad.Price? = null

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    override fun loadInternal(activity: Activity, adId: String, size: BannerSize, position: CollapsibleBannerOptions.CollapsiblePosition?, waterfallId: String): Boolean {
        val parsedKey = GraviteRTBHelper.setUpAndParseKey(adId)
        // A key that fails to parse is reported through the listener, and false is returned before
        // any view or adapter exists.
        if (parsedKey == null) {
            notifyListenerThatAdFailedToLoad("Failed to parse GraviteRTB key: $adId")
            return false
        }

        val bannerSize = when (size) {
            BannerSize.Banner320x53, BannerSize.Banner320x50 -> RTBBannerSize.banner320x50
            BannerSize.Banner768x90 -> RTBBannerSize.banner728x90
            BannerSize.Banner300x250 -> RTBBannerSize.banner300x250
            else -> {
                notifyListenerThatAdFailedToLoad("unsupported size")
                return false
            }
        }

        val requestInfo = RTBBannerRequestConfiguration(parsedKey.placementId, parsedKey.bundleId)
        // sellerId is set only when supply-chain data is present.
        supplyChainData?.let { requestInfo.sellerId = it.accountId }

        // waterfallId becomes every adapter's requestId, and the adapter size is taken from the
        // RTB size so the adapters render at the same dimensions as the auction.
        adapters = getDSPAdapters(activity, Size(bannerSize.width, bannerSize.height), waterfallId)
        configManager = RTBRequestConfigManager(config, adapters!!)

        // The delegate and adapters are attached before load so that no callback is missed;
        // returning true means the load has started, not that an ad has arrived.
        banner = RTBBannerView(activity).apply {
            setBannerSize(bannerSize)
            setDelegate(createListener())
            setDspAdapters(adapters)
            load(requestInfo)
        }

        return true
    }

    private fun getDSPAdapters(activity: Activity, size: Size, requestId: String?): List<RTBDSPBannerProtocol> {
        // Entries are "key=value" pairs separated by "|". For example, "admobBiddingKey=abc|x=y"
        // yields one AdMob adapter with adID "abc". Unknown keys, and entries that do not split
        // into exactly two parts, are ignored, and a null extraInfo yields an empty list.
        val bidderDataArray = config.extraInfo?.split("|")

        val adapters = mutableListOf<RTBDSPBannerProtocol>()

        bidderDataArray?.forEach { item ->
            val bidderData = item.split("=")
            if (bidderData.size == 2) {
                val key = bidderData[0]
                val value = bidderData[1]

                if (key == "admobBiddingKey") {
                    adapters.add(AdMobDSPBanner().apply {
                        adID = value
                    })
                }
            }
        }

        adapters.forEach {
            it.requestId = requestId
            it.activity = activity
            it.setBannerSize(size)
        }

        return adapters
    }

    private fun createListener(): RTBBannerViewDelegate {
        return object : RTBBannerViewDelegate {
            override fun bannerViewDidReceiveAd(rtbBannerView: RTBBannerView, bidInfo: RTBBidInfo, bidderName: String) {
                // The bid's CPM is recorded as a USD price before the listener hears that an ad
                // has loaded.
                price = Ad.Price(bidInfo.priceCPM, PriceInfo.Currency.USD)
                configManager?.didLoadAd(bidderName, bidInfo.bidder)
                notifyListenerThatAdWasLoaded()
            }

            override fun bannerViewDidFailToReceiveAd(rtbBannerView: RTBBannerView, error: String, bidderName: String) {
                configManager?.didFailToLoad(bidderName)
                notifyListenerThatAdFailedToLoad(error)
            }

            /**
             * A render failure is counted and reported in the same way as a load failure.
             */
            override fun bannerViewDidFailToRender(error: String, bidderName: String) {
                configManager?.didFailToLoad(bidderName)
                notifyListenerThatAdFailedToLoad(error)
            }

            override fun bannerViewDidPauseForAd(rtbBannerView: RTBBannerView, bidderName: String) {
                notifyListenerPauseForAd()
            }

            override fun bannerViewDidResumeAfterAd(rtbBannerView: RTBBannerView, bidderName: String) {
                // no op
            }

            override fun bannerViewDidRecordClick(rtbBannerView: RTBBannerView, bidderName: String) {
                notifyListenerThatAdWasClicked()
            }
        }
    }

    /**
     * The view reference is dropped and each adapter is unloaded, but the adapter list is kept, so
     * later pause and resume calls still reach the adapters.
     */
    override fun unloadInternal() {
        banner = null

        adapters?.forEach {
            it.unload()
        }
    }

    /**
     * Adapters pause before the base class, while resume runs in the opposite order: the base
     * class first, then the adapters.
     */
    override fun pause() {
        adapters?.forEach {
            it.pause()
        }

        super.pause()
    }

    override fun resume(activity: Activity) {
        super.resume(activity)

        adapters?.forEach {
            it.resume(activity)
        }
    }

    override fun getConfigForReporting(): AdConfig? {
        return configManager?.config
    }

    override fun getBidderName(): String? {
        return configManager?.currentBidderName
    }

    override fun getBannerView(): View? {
        return banner
    }
}

/*
 * Loads a Gravite RTB native ad and exposes its text and image fields through the NativeAd
 * getters. loadInternal parses the key through GraviteRTBHelper and builds a request from the
 * placement and bundle ids. It adds a seller id when supply chain data exists, then starts the
 * loader. On success, the load delegate records the bid price and the ad, and isReady turns true.
 * attachToLayout then installs an interaction delegate and reports the impression against the
 * container.
 */
package com.taltator.addapptr.internal.ad.nativeads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.taltator.addapptr.PriceInfo
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.ad.NativeAd
import com.taltator.addapptr.internal.ad.networkhelpers.GraviteRTBHelper
import com.melnoto.sdk.RTBBidInfo
import com.melnoto.sdk.RTBNativeAd
import com.melnoto.sdk.RTBNativeAdInteractionDelegate
import com.melnoto.sdk.RTBNativeAdLoadDelegate
import com.melnoto.sdk.RTBNativeAdLoader
import com.melnoto.sdk.RTBNativeAdRequestConfiguration

class GraviteRTBNativeAd : NativeAd() {
    override var price: Ad.Price? = null
    override val title: String?
        get() = loadedNativeAd?.getTitle()
    override val description: String?
        get() = loadedNativeAd?.getBody()
    override val callToAction: String?
        get() = loadedNativeAd?.getCallToAction()
    override val imageUrl: String?
        get() = loadedNativeAd?.getImageUrl()
    override val iconUrl: String?
        get() = loadedNativeAd?.getIconUrl()
    override val advertiser: String?
        get() = loadedNativeAd?.getSponsered()
    override val isExpired: Boolean
        get() = false

    private var loadedNativeAd: RTBNativeAd? = null


    override fun isReady(): Boolean {
        return loadedNativeAd != null
    }

    override fun loadInternal(activity: Activity, adId: String): Boolean {
        // A null result covers both a key with fewer than two parts and a placement that is not an
        // integer. On success, the helper has also set the shared SDK's geo and child-directed
        // flags.
        val networkKeyParts = GraviteRTBHelper.setUpAndParseKey(adId)

        if (networkKeyParts == null) {
            notifyListenerThatAdFailedToLoad("Failed to parse GraviteRTB key: $adId")
            return false
        }

        val adLoader = RTBNativeAdLoader(activity, createLoadListener())
        val nativeRequestConfiguration = RTBNativeAdRequestConfiguration(networkKeyParts.placementId,
                networkKeyParts.bundleId)

        // Without supply chain data the request is sent with no seller id.
        supplyChainData?.let { nativeRequestConfiguration.setSellerId(it.accountId) }

        adLoader.load(nativeRequestConfiguration)

        return true
    }

    private fun createLoadListener() = object : RTBNativeAdLoadDelegate {
        override fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) {
            notifyListenerThatAdFailedToLoad(errorMessage)
        }

        override fun nativeAdDidReceiveAd(
                ad: RTBNativeAd,
                bidInfo: RTBBidInfo,
                networkName: String
        ) {
            // A bid of 1.5 CPM becomes Price(1.5, USD); the price is set before the ad and the
            // loaded notification.
            price = Ad.Price(bidInfo.getPriceCPM().toDouble(), PriceInfo.Currency.USD)
            loadedNativeAd = ad
            notifyListenerThatAdWasLoaded()
        }
    }

    override fun attachToLayout(nativeAdContainer: ViewGroup, headlineView: View?, bodyView: View?, imageView: View?) {
        super.attachToLayout(nativeAdContainer, headlineView, bodyView, imageView)
        // Click and pause callbacks reach the listener only from this point on. If no ad has
        // loaded, both calls are skipped.
        loadedNativeAd?.setListener(createInteractionListener())
        loadedNativeAd?.trackImpression(nativeAdContainer)
    }

    private fun createInteractionListener() = object : RTBNativeAdInteractionDelegate {
        override fun nativeAdDidPauseForAd(ad: RTBNativeAd, networkName: String) {
            notifyListenerPauseForAd()
        }

        override fun nativeAdDidResumeAfterAd(ad: RTBNativeAd, networkName: String) {
            // not supported
        }

        override fun nativeAdDidRecordClick(ad: RTBNativeAd, networkName: String) {
            notifyListenerThatAdWasClicked()
        }
    }


}

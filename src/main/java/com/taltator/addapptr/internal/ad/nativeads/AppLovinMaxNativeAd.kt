/*
 * Loads one AppLovin MAX native ad from a key in the form sdkKey:adUnitId. The ad is rendered into
 * a MaxNativeAdView on attach and released on unload. loadInternal builds an SDK instance and a
 * MaxNativeAdLoader, then starts the load. The loader's listener stores the MaxAd and turns MAX
 * load, fail and click callbacks into the base class notifications. attachToLayout needs both the
 * stored loader and the stored ad, so it only has something to show after a successful load.
 * unloadInternal destroys the ad and the loader and clears both fields.
 */
package com.taltator.addapptr.internal.ad.nativeads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.taltator.addapptr.internal.ad.NativeAd
import com.taltator.addapptr.internal.ad.banners.AppLovinMaxBanner
import com.taltator.addapptr.internal.module.ChildNetworkStopList
import com.taltator.addapptr.internal.module.Logger

class AppLovinMaxNativeAd : NativeAd() {
    /**
     * Every content getter returns null or false, because the loader draws the ad into its own
     * view instead of the host building it from these fields.
     */
    override val advertiser: String?
        get() = null
    override val brandingLogo: View?
        get() = null
    override val callToAction: String?
        get() = null
    override val description: String?
        get() = null
    override val iconUrl: String?
        get() = null
    override val imageUrl: String?
        get() = null
    override val isExpired: Boolean
        get() = false
    override val title: String?
        get() = null

    /**
     * The loader is kept next to the ad it produced, because the same loader is needed both to
     * render that ad and to destroy it.
     */
    private var nativeAdLoader: MaxNativeAdLoader? = null
    private var nativeAd: MaxAd? = null

    override fun isReady(): Boolean {
        return nativeAd != null
    }

    override fun loadInternal(activity: Activity, adId: String): Boolean {
        // Splitting "abc:unit1" gives sdkKey abc and ad unit unit1. Parts after the second are
        // ignored, and fewer than two parts fail the load.
        val networkKeyParts = adId.split(":")
        if (networkKeyParts.size >= 2) {
            val sdkKey = networkKeyParts[0]
            val adUnitId = networkKeyParts[1]

            val sdkSettings = AppLovinSdkSettings(activity)
            val appLovinSdk = AppLovinSdk.getInstance(sdkKey, sdkSettings, activity)
            appLovinSdk.setMediationProvider("max")
            // The child-directed flag is applied to the SDK before the loader is created from it.
            AppLovinPrivacySettings.setIsAgeRestrictedUser(ChildNetworkStopList.isChildDirected,
                    activity)

            val loader = MaxNativeAdLoader(adUnitId, appLovinSdk, activity)
            loader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, maxAd: MaxAd) {
                    // Clean up any pre-existing nativeAd.
                    nativeAd?.let {
                        loader.destroy(it)
                    }
                    nativeAd = maxAd
                    notifyListenerThatAdWasLoaded()
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    notifyListenerThatAdFailedToLoad(error.message)
                }

                override fun onNativeAdClicked(maxAd: MaxAd) {
                    notifyListenerPauseForAd()
                    notifyListenerThatAdWasClicked()
                }
            })
            nativeAdLoader = loader

            loader.loadAd()

            // True only means the request was started; success or failure arrives later through
            // the listener.
            return true
        }

        if (Logger.isLoggable(Log.WARN)) {
            Logger.log(Log.WARN, Logger.formatMessage(AppLovinMaxBanner::class.java,
                    "Not enough arguments for AppLovinMax config! Check your network key configuration."))
        }
        notifyListenerThatAdFailedToLoad("AdId does not have two required parts")
        return false
    }

    override fun attachToLayout(nativeAdContainer: ViewGroup, headlineView: View?, bodyView: View?, imageView: View?) {
        // The container must be a MaxNativeAdView or the cast throws; if no ad has loaded yet,
        // render receives null.
        super.attachToLayout(nativeAdContainer, headlineView, bodyView, imageView)
        // Render Native Ad
        nativeAdLoader?.render(nativeAdContainer as MaxNativeAdView, nativeAd)
    }

    override fun unloadInternal() {
        super.unloadInternal()
        nativeAd?.let {
            nativeAdLoader?.destroy(it)
        }
        nativeAdLoader?.destroy()
        // Dropped, so isReady turns false and nothing renders the destroyed ad.
        nativeAd = null
        nativeAdLoader = null
    }
}

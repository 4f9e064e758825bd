/*
 * Wraps a Tappx SDK banner for the BannerAd base class. loadInternal sets up the network helper,
 * builds a FrameLayout that holds the SDK view, maps the requested size and starts one load with
 * auto-refresh off. The SDK listener then reports load, failure and click back through the base
 * class's notify methods. getBannerView returns that container, which is null until a load gets
 * past helper init and again after unloadInternal tears the view down.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.TappxHelper
import com.tappx.sdk.android.TappxAdError
import com.tappx.sdk.android.TappxBannerListener

internal class TappxBanner : BannerAd() {

    private var tappxBanner: com.tappx.sdk.android.TappxBanner? = null
    private var bannerContainer: FrameLayout? = null

    override fun getBannerView(): View? {
        return bannerContainer
    }

    override fun loadInternal(
        activity: Activity,
        adId: String,
        size: BannerSize,
        position: CollapsibleBannerOptions.CollapsiblePosition?,
        waterfallId: String
    ): Boolean {
        // When helper init fails, this returns false without notifying the listener, and no
        // container or SDK banner is created.
        if (!TappxHelper.init(activity, adId))
            return false

        bannerContainer = FrameLayout(activity)

        tappxBanner = com.tappx.sdk.android.TappxBanner(activity, adId)

        // Banner320x53 shares the Tappx 320x50 size. Any other unlisted size reports failure and
        // returns false, after the container and SDK banner have already been assigned.
        val adSize = when (size) {
            BannerSize.Banner320x50, BannerSize.Banner320x53 -> com.tappx.sdk.android.TappxBanner.AdSize.BANNER_320x50
            BannerSize.Banner300x250 -> com.tappx.sdk.android.TappxBanner.AdSize.BANNER_300x250
            BannerSize.Banner768x90 -> com.tappx.sdk.android.TappxBanner.AdSize.BANNER_728x90
            else -> {
                notifyListenerThatAdFailedToLoad("unsupported size")
                return false
            }
        }
        tappxBanner?.setAdSize(adSize)
        tappxBanner?.setListener(createTappxBannerListener())
        // With refresh disabled, each loadInternal call leads to a single SDK ad request.
        tappxBanner?.setEnableAutoRefresh(false)
        bannerContainer?.addView(tappxBanner)
        tappxBanner?.loadAd()
        return true
    }

    override fun unloadInternal() {
        // The SDK view is detached from the container before it is destroyed, and both references
        // are cleared so getBannerView returns null afterwards.
        bannerContainer?.removeView(tappxBanner)
        bannerContainer = null
        tappxBanner?.destroy()
        tappxBanner = null
    }

    private fun createTappxBannerListener(): TappxBannerListener {
        return object : TappxBannerListener {
            override fun onBannerLoaded(banner: com.tappx.sdk.android.TappxBanner?) {
                notifyListenerThatAdWasLoaded()
            }

            override fun onBannerLoadFailed(banner: com.tappx.sdk.android.TappxBanner?, error: TappxAdError?) {
                notifyListenerThatAdFailedToLoad(error.toString())
            }

            /**
             * A click first signals a pause for the ad and then reports the click itself.
             */
            override fun onBannerClicked(banner: com.tappx.sdk.android.TappxBanner?) {
                notifyListenerPauseForAd()
                notifyListenerThatAdWasClicked()
            }

            override fun onBannerExpanded(banner: com.tappx.sdk.android.TappxBanner?) {
                notifyListenerThatAdExpired()
            }

            override fun onBannerCollapsed(banner: com.tappx.sdk.android.TappxBanner?) {
            }
        }
    }
}

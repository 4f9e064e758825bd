/*
 * Loads a Mintegral banner view of a fixed size, using the placement and unit ids that the helper
 * extracts from the ad id. loadInternal maps the requested size to a Mintegral size type, builds
 * and initialises the view, attaches a listener and starts the load in one apply block. The
 * listener forwards load, failure and click events to the base class notifications. pause and
 * resume pass the lifecycle on to the view, and unloadInternal releases it.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.view.View
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.MintegralHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralBanner : BannerAd() {
    override val bannerView: View?
        get() = mbBannerView

    private var mbBannerView: MBBannerView? = null

    override fun loadInternal(activity: Activity, adId: String, size: BannerSize, position: CollapsibleBannerOptions.CollapsiblePosition?, waterfallId: String): Boolean {
        // The helper gets the application from the base class's activity property, not from the
        // activity parameter.
        val mintegralValues = when (val result = MintegralHelper.initAndExtractMintegralValues(this.activity.application, adId)) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                return false
            }
            is ActionResult.Success -> result.value
        }

        // Mintegral size types: 4 = 320x50, 1 = 320x90/100, 2 = 300x250
        val mbBannerSize = when (size) {
            // Both 320-wide sizes map to the same Mintegral size type; 320x100 and 300x250 each
            // have their own, and every other size fails.
            BannerSize.Banner320x53, BannerSize.Banner320x50 -> com.mbridge.msdk.out.BannerSize(4, 0, 0)
            BannerSize.Banner320x100 -> com.mbridge.msdk.out.BannerSize(1, 0, 0)
            BannerSize.Banner300x250 -> com.mbridge.msdk.out.BannerSize(2, 0, 0)
            else -> {
                notifyListenerThatAdFailedToLoad("unsupported size")
                return false
            }
        }

        // The listener is attached before load() inside the same apply block, so the load result
        // is always delivered to it.
        mbBannerView = MBBannerView(activity).apply {
            init(mbBannerSize, mintegralValues.placementId, mintegralValues.unitId)
            setRefreshTime(0)
            setBannerAdListener(createBannerAdListener())
            load()
        }
        return true
    }

    /**
     * The base class is paused first, then the view; resume follows the same order.
     */
    override fun pause() {
        super.pause()
        mbBannerView?.onPause()
    }

    override fun resume(activity: Activity) {
        super.resume(activity)
        mbBannerView?.onResume()
    }

    override fun unloadInternal() {
        // Released before the reference is dropped; with a null view, unload does nothing.
        mbBannerView?.release()
        mbBannerView = null
    }

    private fun createBannerAdListener(): BannerAdListener {
        return object : BannerAdListener {
            override fun onLoadSuccessed(ids: MBridgeIds?) {
                notifyListenerThatAdWasLoaded()
            }

            override fun onLoadFailed(ids: MBridgeIds?, error: String?) {
                notifyListenerThatAdFailedToLoad(error)
            }

            override fun onLogImpression(ids: MBridgeIds?) {}
            override fun onClick(ids: MBridgeIds?) {
                // A click sends the pause notification before the click notification, as in the
                // Kidoz banner.
                notifyListenerPauseForAd()
                notifyListenerThatAdWasClicked()
            }

            override fun onLeaveApp(ids: MBridgeIds?) {}
            override fun showFullScreen(ids: MBridgeIds?) {}
            override fun closeFullScreen(ids: MBridgeIds?) {}
            override fun onCloseBanner(ids: MBridgeIds?) {}
        }
    }
}

/*
 * Wraps Mintegral as a FullscreenAd in one of two modes, chosen at load time from
 * config.extraInfo: an app-open splash handler or a new-interstitial handler. Each load creates
 * only one of the two handlers and attaches listeners that forward load, show, click and dismiss
 * events to the base class. showInternal tries the interstitial handler first and then the splash
 * one, using whichever reports ready. Pause, resume and destroy calls reach only the splash
 * handler.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import com.taltator.addapptr.internal.ad.FullscreenAd
import com.taltator.addapptr.internal.ad.networkhelpers.MintegralHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class MintegralFullscreen : FullscreenAd() {

    private var mbNewInterstitialHandler: MBNewInterstitialHandler? = null
    /**
     * Created only in app-open mode; the only handler that gets lifecycle calls.
     */
    private var mbSplashHandler: MBSplashHandler? = null

    override fun showInternal(): Boolean {
        if (mbNewInterstitialHandler?.isReady == true) {
            mbNewInterstitialHandler?.show()
            return true
        }

        if (mbSplashHandler?.isReady == true) {
            // The splash handler shows in the base class's activity property.
            mbSplashHandler?.show(activity)
            return true
        }
        return false
    }

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        // Initialization takes the application from the base class's activity property, while the
        // interstitial handler below uses the activity parameter.
        when (val result = MintegralHelper.initAndExtractMintegralValues(this.activity.application, adId)) {
            is ActionResult.Success -> {
                val placementId = result.value.placementId
                val unitId = result.value.unitId
                // isAppOpen on extraInfo decides between the splash and interstitial paths.
                if (MintegralHelper.isAppOpen(config.extraInfo)) {
                    mbSplashHandler = MBSplashHandler(placementId, unitId)
                    mbSplashHandler?.let {
                        it.setSplashLoadListener(createSplashLoadListener())
                        it.setSplashShowListener(createSplashShowListener())
                        // Listeners are set before preLoad so the load result reaches them.
                        it.preLoad()
                    }
                } else {
                    mbNewInterstitialHandler = MBNewInterstitialHandler(activity, placementId, unitId)
                    mbNewInterstitialHandler?.let {
                        // 1 plays the video muted, 2 with sound
                        it.playVideoMute(if (isMuteVideoAds) 1 else 2)
                        it.setInterstitialVideoListener(createNewInterstitialListener())
                        it.load()
                    }
                }
            }
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                // Only the error path returns false; success returns true as soon as loading
                // starts, before any result.
                return false
            }
        }
        return true
    }

    override fun pause() {
        super.pause()
        // The base class pauses first, then the splash handler; resume follows the same order.
        mbSplashHandler?.onPause()
    }

    override fun resume(activity: Activity) {
        super.resume(activity)
        mbSplashHandler?.onResume()
    }

    override fun unloadInternal() {
        mbNewInterstitialHandler = null
        // The splash handler is destroyed before its reference is cleared; the interstitial
        // handler is only dropped.
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
    }

    private fun createNewInterstitialListener(): NewInterstitialListener {
        return object : NewInterstitialListener {
            override fun onLoadCampaignSuccess(ids: MBridgeIds) {
                // Loaded is reported at campaign success; the resource load callbacks below report
                // nothing.
                notifyListenerThatAdWasLoaded()
            }

            override fun onResourceLoadSuccess(ids: MBridgeIds) {}

            override fun onResourceLoadFail(ids: MBridgeIds, message: String?) {}

            override fun onAdShow(ids: MBridgeIds) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onAdClose(ids: MBridgeIds, rewardInfo: RewardInfo) {}

            override fun onShowFail(ids: MBridgeIds, message: String?) {
                // A show failure goes out through the load-failure notification, as in the splash
                // show listener.
                notifyListenerThatAdFailedToLoad(message)
            }

            override fun onVideoComplete(ids: MBridgeIds) {}

            override fun onEndcardShow(ids: MBridgeIds) {}

            override fun onAdClicked(ids: MBridgeIds) {
                notifyListenerThatAdWasClicked()
            }

            override fun onAdCloseWithNIReward(ids: MBridgeIds, rewardInfo: RewardInfo) {}
        }
    }

    private fun createSplashLoadListener(): MBSplashLoadListener {
        return object : MBSplashLoadListener {
            /**
             * The type argument is ignored; every success is reported the same way.
             */
            override fun onLoadSuccessed(ids: MBridgeIds, type: Int) {
                notifyListenerThatAdWasLoaded()
            }

            override fun onLoadFailed(ids: MBridgeIds, message: String?, type: Int) {
                notifyListenerThatAdFailedToLoad(message)
            }

            override fun isSupportZoomOut(ids: MBridgeIds, supported: Boolean) {}
        }
    }

    private fun createSplashShowListener(): MBSplashShowListener {
        return object : MBSplashShowListener {
            override fun onShowSuccessed(ids: MBridgeIds) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onShowFailed(ids: MBridgeIds, message: String?) {
                notifyListenerThatAdFailedToLoad(message)
            }

            override fun onAdClicked(ids: MBridgeIds) {
                notifyListenerThatAdWasClicked()
            }

            override fun onDismiss(ids: MBridgeIds, type: Int) {
                // Dismissal is reported only for the splash ad; the interstitial listener's close
                // callbacks notify nothing.
                fallbackNotifyListenerThatAdWasDismissed()
            }

            override fun onZoomOutPlayStart(ids: MBridgeIds) {}

            override fun onZoomOutPlayFinish(ids: MBridgeIds) {}

            override fun onAdTick(ids: MBridgeIds, time: Long) {}
        }
    }
}

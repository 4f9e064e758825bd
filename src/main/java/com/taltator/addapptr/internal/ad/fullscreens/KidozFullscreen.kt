/*
 * Wraps the Kidoz interstitial as a FullscreenAd. loadInternal first initializes Kidoz through
 * KidozHelper and only on success starts a static load. The load callback stores the delivered ad
 * in kidozInterstitial, so showInternal can show only after onAdLoaded, and unloadInternal drops
 * that reference.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import com.taltator.addapptr.internal.ad.FullscreenAd
import com.taltator.addapptr.internal.ad.networkhelpers.KidozHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.kidoz.sdk.api.ads.fullscreen.interstitial.InterstitialAd
import com.kidoz.sdk.api.ads.fullscreen.interstitial.InterstitialAdCallback
import com.kidoz.sdk.api.general.KidozError

internal class KidozFullscreen : FullscreenAd() {

    private var kidozInterstitial: InterstitialAd? = null

    override fun showInternal(): Boolean {
        // show is called only on an ad the SDK reports as loaded; otherwise nothing is shown and
        // false is returned.
        if (kidozInterstitial?.isLoaded == true) {
            kidozInterstitial?.show()
            return true
        }
        return false
    }

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean =
        when (val result = KidozHelper.initialize(activity, adId)) {
            is ActionResult.Success -> {
                // No ad object is returned here; it arrives later through onAdLoaded.
                InterstitialAd.load(activity, createInterstitialAdCallback())
                true
            }
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                false
            }
        }

    override fun unloadInternal() {
        kidozInterstitial = null
    }

    private fun createInterstitialAdCallback(): InterstitialAdCallback {
        return object : InterstitialAdCallback {
            override fun onAdLoaded(ad: InterstitialAd) {
                kidozInterstitial = ad
                notifyListenerThatAdWasLoaded()
            }

            override fun onAdImpression() {
                // do nothing
            }

            override fun onAdClosed(ad: InterstitialAd?) {
                // do nothing
            }

            override fun onAdShown(ad: InterstitialAd?) {
                // Here the pause notification precedes the shown notification.
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onAdFailedToLoad(error: KidozError?) {
                // Uses a fixed message when the error or its message is null.
                notifyListenerThatAdFailedToLoad(error?.message ?: "Kidoz load failed")
            }

            override fun onAdFailedToShow(error: KidozError?) {}
        }
    }
}

/*
 * Adapts a rewarded interstitial from the Smaato SDK to the rewarded video base class. Loading
 * resolves an ad space configuration through the helper and hands a fresh event listener to the
 * SDK. The listener stores the loaded ad, which showing later uses, and forwards SDK events to the
 * base class notifications.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity

import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.SmaatoHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.smaato.sdk.rewarded.EventListener
import com.smaato.sdk.rewarded.RewardedError
import com.smaato.sdk.rewarded.RewardedInterstitial
import com.smaato.sdk.rewarded.RewardedInterstitialAd
import com.smaato.sdk.rewarded.RewardedRequestError

internal class SmaatoRewardedVideo : RewardedVideoAd() {
    /**
     * Set only by the listener's load callback, so it stays null until a load succeeds and a show
     * before then does nothing.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var rewardedEventListener: EventListener? = null

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        // Reaches the application through the base class activity property rather than the
        // parameter. A helper error is reported as a load failure and returns false, so no SDK
        // call is made.
        val smaatoConfig = when (val result = SmaatoHelper.initAndExtractAdSpaceId(adId, this.activity.application)) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                return false
            }
            is ActionResult.Success -> result.value
        }

        rewardedEventListener = createRewardedEventListener()
        // The listener is kept in a field until unload clears it.
        RewardedInterstitial.loadAd(smaatoConfig, rewardedEventListener!!)
        return true
    }

    override fun showInternal(): Boolean {
        // Reports true even when no ad has been loaded, because the null-safe call simply skips
        // showing.
        rewardedInterstitialAd?.showAd()
        return true
    }

    override fun unloadInternal() {
        rewardedEventListener = null

        rewardedInterstitialAd?.let {
            rewardedInterstitialAd = null
        }
    }

    private fun createRewardedEventListener(): EventListener {
        return object : EventListener {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                rewardedInterstitialAd = ad
                notifyListenerThatAdWasLoaded()
            }

            override fun onAdFailedToLoad(rewardedRequestError: RewardedRequestError) {
                notifyListenerThatAdFailedToLoad(rewardedRequestError.rewardedError.toString())
            }

            /**
             * Errors raised for an already loaded ad are reported through the load-failure
             * notification as well.
             */
            override fun onAdError(rewardedInterstitialAd: RewardedInterstitialAd, rewardedError: RewardedError) {
                notifyListenerThatAdFailedToLoad(rewardedError.toString())
            }

            override fun onAdClicked(rewardedInterstitialAd: RewardedInterstitialAd) {
                notifyListenerThatAdWasClicked()
            }

            /**
             * The start of playback triggers the pause notification and then the shown
             * notification, in that order.
             */
            override fun onAdStarted(rewardedInterstitialAd: RewardedInterstitialAd) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onAdClosed(rewardedInterstitialAd: RewardedInterstitialAd) {}

            override fun onAdReward(rewardedInterstitialAd: RewardedInterstitialAd) {
                notifyListenerThatUserEarnedIncentive(null)
            }

            override fun onAdTTLExpired(rewardedInterstitialAd: RewardedInterstitialAd) {}
        }
    }

}

/*
 * Loads and shows a Vungle rewarded video on behalf of the shared RewardedVideoAd base class.
 * loadInternal first resolves a placement through VungleHelper, then builds and loads a RewardedAd
 * for it. showInternal plays that ad, and unloadInternal detaches and drops it. The SDK's
 * callbacks arrive on one listener object that forwards them to the base class's notify methods,
 * in most cases only when the callback's placement matches the stored placementId.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.VungleHelper
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError

/**
 * VungleRewardedVideo - implementation of rewarded video ad with Vungle network
 */
class VungleRewardedVideo : RewardedVideoAd() {

    /**
     * Set only after VungleHelper succeeds; the listener callbacks compare against it to ignore
     * events for other placements.
     */
    private var placementId: String? = null
    private var rewardedVideoAd: RewardedAd? = null

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String) =
        VungleHelper.makeRequest(activity, adId, object : VungleHelper.LoadListener {
            override fun onSucceeded(placementId: String) {
                this@VungleRewardedVideo.placementId = placementId
                // The listener and the optional user id are set before load() is called, so
                // callbacks from this load go to the object built by createBaseAdListener.
                rewardedVideoAd = RewardedAd(activity, placementId, AdConfig()).apply {
                    adListener = createBaseAdListener()
                    info?.userId?.let {
                        setUserId(it)
                    }
                    load()
                }
            }

            override fun onFailed(reason: String) {
                notifyListenerThatAdFailedToLoad(reason)
            }

        })

    override fun showInternal() =
        placementId.run {
            // Returns true only when a placement was resolved and the SDK reports the ad as
            // playable; otherwise nothing is played.
            if (this != null && rewardedVideoAd?.canPlayAd() == true) {
                rewardedVideoAd?.play()
                true
            } else
                false
        }

    override fun unloadInternal() {
        // The listener is cleared before the reference is dropped, so the discarded ad keeps no
        // link back to this object's listener.
        rewardedVideoAd?.adListener = null
        rewardedVideoAd = null
    }

    private fun createBaseAdListener() = object : RewardedAdListener {
        override fun onAdClicked(baseAd: BaseAd) {
            if (placementId.equals(baseAd.placementId)) {
                notifyListenerThatAdWasClicked()
            }
        }

        override fun onAdEnd(baseAd: BaseAd) {
            // nothing
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            if (placementId.equals(baseAd.placementId)) {
                notifyListenerThatAdFailedToLoad(adError.localizedMessage)
            }
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            if (placementId.equals(baseAd.placementId)) {
                // Play failures are reported through the load-failure notifier and are told apart
                // only by the "Failed to play" message prefix.
                notifyListenerThatAdFailedToLoad("Failed to play: ${adError.localizedMessage}")
            }
        }

        override fun onAdImpression(baseAd: BaseAd) {
            // nothing
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            // nothing
        }

        override fun onAdLoaded(baseAd: BaseAd) {
            // Unlike the other callbacks, a placement mismatch here is not ignored but reported as
            // a load failure, as is an ad that loaded yet cannot play.
            if (!baseAd.canPlayAd() || !placementId.equals(baseAd.placementId)) {
                notifyListenerThatAdFailedToLoad("Vungle rewardedVideo ad cannot play")
            } else {
                notifyListenerThatAdWasLoaded()
            }
        }

        override fun onAdStart(baseAd: BaseAd) {
            if (placementId.equals(baseAd.placementId)) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }
        }

        override fun onAdRewarded(baseAd: BaseAd) {
            if (placementId.equals(baseAd.placementId)) {
                notifyListenerThatUserEarnedIncentive(null)
            }
        }

    }

}

/*
 * Wraps an Ogury opt-in video ad as a RewardedVideoAd. loadInternal parses the ad unit from the
 * key through OguryHelper, creates the ad with a listener and an optional user ID, and starts an
 * asynchronous load. showInternal raises shouldNotifyResume, and pause() and resume() lower it, so
 * onAdClosed sends the fallback dismissal only when neither ran between show and close. Rewards,
 * clicks, display and errors are forwarded to the listener as they arrive.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.OguryHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryOptinVideoAd
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

internal class OguryRewardedVideo : RewardedVideoAd() {

    private var rewardedVideo: OguryOptinVideoAd? = null
    /**
     * True between a show and the first of pause, resume or ad close; it guards the fallback
     * dismissal.
     */
    private var shouldNotifyResume = false

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        val oguryArguments = when (
            val result =
                OguryHelper.initAndParseKey(activity.application, adId)
        ) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                return false
            }
            is ActionResult.Success<*> -> result.value as OguryHelper.OguryArguments
        }

        val newRewardedVideo = OguryOptinVideoAd(activity, oguryArguments.adUnitId)
        newRewardedVideo.setListener(createRewardedVideoListener())
        // The user ID is set only when info and its userId are both non-null; otherwise no user ID
        // is set.
        info?.userId?.let { newRewardedVideo.setUserId(it) }
        newRewardedVideo.load()
        rewardedVideo = newRewardedVideo
        return true
    }

    override fun showInternal(): Boolean {
        val ad = rewardedVideo
        // isLoaded gates showing, so a show before onAdLoaded or after unload returns false
        // without touching the SDK.
        return if (ad != null && ad.isLoaded()) {
            shouldNotifyResume = true
            ad.show()
            true
        } else {
            false
        }
    }

    override fun unloadInternal() {
        rewardedVideo = null
    }

    override fun pause() {
        // Clearing the flag here means a close that follows a pause or resume does not also fire
        // the fallback dismissal.
        shouldNotifyResume = false
        super.pause()
    }

    override fun resume(activity: Activity) {
        shouldNotifyResume = false
        super.resume(activity)
    }

    private fun createRewardedVideoListener(): OguryOptinVideoAdListener {
        return object : OguryOptinVideoAdListener {
            override fun onAdRewarded(oguryReward: OguryReward) {
                notifyListenerThatUserEarnedIncentive(AATKitReward(oguryReward.name, oguryReward.value))
            }

            override fun onAdLoaded() {
                notifyListenerThatAdWasLoaded()
            }

            override fun onAdDisplayed() {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onAdClicked() {
                notifyListenerThatAdWasClicked()
            }

            override fun onAdClosed() {
                if (shouldNotifyResume) {
                    // Reset before notifying, so a repeated close callback cannot dismiss twice.
                    shouldNotifyResume = false
                    fallbackNotifyListenerThatAdWasDismissed()
                }
            }

            override fun onAdError(oguryError: OguryError) {
                notifyListenerThatAdFailedToLoad(oguryError.localizedMessage)
            }
        }
    }
}

/*
 * Loads and shows an AppLovin MAX rewarded ad and passes MAX listener events to the
 * RewardedVideoAd base. The ad id must hold an SDK key and an ad unit id separated by a colon. The
 * unit id is claimed through AppLovinMaxHelper so that only one instance loads a given unit, and
 * unloadInternal releases the claim and destroys the ad. Once a load starts,
 * waitingForRewardCallback stays set, so the base keeps the interaction listener until
 * onUserRewarded delivers the reward and posts its removal, or until unload.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.AppLovinMaxHelper
import com.taltator.addapptr.internal.module.ChildNetworkStopList
import com.taltator.addapptr.internal.module.Logger

internal class AppLovinMaxRewardedVideo : RewardedVideoAd() {
    /**
     * Holds a unit id only while this instance has claimed it, so unloadInternal releases no other
     * instance's claim.
     */
    private var adUnitId: String? = null
    private var rewardedAd: MaxRewardedAd? = null

    /**
     * Set when a load starts; in this class only unloadInternal clears it.
     */
    private var waitingForRewardCallback = false

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        // AppLovinMax network implementation
        val adIdTokens = adId.split(":")
        // Example: "key:unit" gives SDK key "key" and unit "unit". An id without a colon takes the
        // warning branch and fails the load, and extra tokens are ignored.
        if (adIdTokens.size >= 2) {
            val sdkKey = adIdTokens[0]
            adUnitId = adIdTokens[1]
            // The age-restriction flag follows the same ChildNetworkStopList setting the AdMob
            // adapter uses for child-directed tagging.
            AppLovinPrivacySettings.setIsAgeRestrictedUser(
                ChildNetworkStopList.isChildDirected,
                activity
            )
            val sdk = AppLovinSdk.getInstance(
                sdkKey, AppLovinSdkSettings(activity), activity
            )
            // The user id becomes the SDK's user identifier only when both info and its userId are
            // non-null.
            info?.let { info ->
                info.userId?.let {
                    sdk.settings.userIdentifier = it
                }
            }
            sdk.setMediationProvider("max")
            sdk.settings.isMuted = isMuteVideoAds
            // The property is copied to a local so it can be smart-cast inside the let block.
            val id = adUnitId
            id?.let { adUnit ->
                if (!AppLovinMaxHelper.addUnitIdInUse(adUnit)) {
                    // Another instance holds it, so unloadInternal must not release it.
                    adUnitId = null
                    notifyListenerThatAdFailedToLoad("adUnitId already in use")
                    return false
                }
                // The listener is attached before loadAd so that no load callback arrives unheard.
                rewardedAd = MaxRewardedAd.getInstance(adUnit, sdk, activity).apply {
                    setListener(createMaxRewardedAdListener())
                    loadAd()
                }
                waitingForRewardCallback = true
                return true
            }
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.log(
                    Log.WARN,
                    Logger.formatMessage(
                        AppLovinMaxRewardedVideo::class.java,
                        "Not enough arguments for AppLovinMax config! Check your network key configuration."
                    )
                )
            }
            notifyListenerThatAdFailedToLoad("AdId does not have two required parts")
        }
        return false
    }

    override fun showInternal(): Boolean {
        // showAd is called only when MAX reports the ad ready; otherwise false tells the caller
        // that nothing was shown.
        if (rewardedAd?.isReady == true) {
            rewardedAd?.showAd()
            return true
        }
        return false
    }

    override fun unloadInternal() {
        // The claim is released before the ad is destroyed, so a later load can claim the same
        // unit again.
        adUnitId?.let {
            AppLovinMaxHelper.removeUnitIdInUse(it)
        }
        adUnitId = null
        rewardedAd?.destroy()
        rewardedAd = null
        waitingForRewardCallback = false
    }

    private fun createMaxRewardedAdListener() = object : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            notifyListenerThatAdWasLoaded()
        }

        override fun onRewardedVideoStarted(ad: MaxAd) {}

        override fun onRewardedVideoCompleted(ad: MaxAd) {}

        override fun onAdDisplayed(ad: MaxAd) {
            this@AppLovinMaxRewardedVideo.notifyListenerPauseForAd()
            this@AppLovinMaxRewardedVideo.notifyListenerThatAdIsShown()
        }

        override fun onAdHidden(ad: MaxAd) {}

        override fun onAdClicked(ad: MaxAd) =
            this@AppLovinMaxRewardedVideo.notifyListenerThatAdWasClicked()

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
            this@AppLovinMaxRewardedVideo.notifyListenerThatAdFailedToLoad(error.message)

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

        // The label becomes the reward name and the amount is passed as text, so an amount of 5
        // becomes "5".
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            notifyListenerThatUserEarnedIncentive(
                AATKitReward(
                    reward.label,
                    reward.amount.toString()
                )
            )
            // Clearing is posted rather than done inline, so it runs after this callback has
            // finished delivering the reward.
            handler.post {
                this@AppLovinMaxRewardedVideo.setInteractionListener(
                    null
                )
            }
        }
    }

    // The interaction listener is kept while a reward callback may still arrive
    override fun shouldClearInteractionListener(): Boolean = !waitingForRewardCallback
}

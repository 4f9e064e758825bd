/*
 * Loads and shows an AppLovin incentivized interstitial for the RewardedVideoAd base and passes
 * load, click and reward events to it. The ad id is an SDK key, optionally followed by a colon and
 * a zone id. Zones are claimed through AppLovinHelper, and a flag in the companion object limits
 * the zoneless case to one instance at a time across all instances. preload delivers the ad
 * asynchronously to the load listener, showInternal hands reward and click listeners to show, and
 * unloadInternal frees whichever claim this instance holds.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.AppLovinHelper

class AppLovinRewardedVideo : RewardedVideoAd() {
    /**
     * Stored when adReceived fires; showInternal uses the interstitial rather than this field.
     */
    private var ad: AppLovinAd? = null
    private var incentivizedInterstitial: AppLovinIncentivizedInterstitial? = null
    /**
     * Only the first click of this instance is reported; unloadInternal does not reset this flag.
     */
    private var adWasClicked = false
    private var zoneId: String? = null
    /**
     * True only for the instance that currently holds the shared zoneless slot, so only that
     * instance clears the companion flag on unload.
     */
    private var usesSlotWithoutZoneId = false

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        val adIdTokens = adId.split(":")
        val sdkKey: String?
        var zoneId: String? = null
        // Example: "key:zone" yields SDK key "key" and zone "zone", while "key" alone leaves
        // zoneId null and takes the zoneless path.
        if (adIdTokens.size >= 2) {
            sdkKey = adIdTokens[0]
            zoneId = adIdTokens[1]
        } else {
            sdkKey = adIdTokens[0]
        }
        val sdk = AppLovinSdk.getInstance(
            sdkKey, AppLovinSdkSettings(activity), activity
        )
        info?.let {
            it.userId?.let {
                sdk.settings.userIdentifier = it
            }
        }
        sdk.settings.isMuted = isMuteVideoAds

        zoneId?.let {
            if (!AppLovinHelper.addZoneIdInUse(it)) {
                notifyListenerThatAdFailedToLoad("zoneId already in use")
                return false
            }
            // Kept only once claimed, so unloadInternal releases no other instance's zone.
            this.zoneId = it
            incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(it, sdk)
        } ?: run {
            incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(sdk)
            // When another instance already holds the zoneless slot, the load fails and nothing is
            // preloaded.
            if (usedRewardedVideoWithoutZoneId) {
                this.notifyListenerThatAdFailedToLoad("AppLovin rewarded video is already used without zoneId")
                return false
            }
            usedRewardedVideoWithoutZoneId = true
            usesSlotWithoutZoneId = true
            incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(sdk)
        }
        // Returns true once preloading starts; success or failure arrives through the load
        // listener.
        incentivizedInterstitial?.preload(createAdLoadListener())

        return true
    }

    private fun createAdLoadListener() = object : AppLovinAdLoadListener {
        // The numeric code is only embedded in the message, so code 204 becomes "error code 204".
        override fun failedToReceiveAd(errorCode: Int) =
            this@AppLovinRewardedVideo.notifyListenerThatAdFailedToLoad("error code $errorCode")

        override fun adReceived(ad: AppLovinAd) {
            this@AppLovinRewardedVideo.ad = ad
            this@AppLovinRewardedVideo.notifyListenerThatAdWasLoaded()
        }
    }

    private fun createAdClickListener() = AppLovinAdClickListener {
        if (!adWasClicked) {
            adWasClicked = true
            this@AppLovinRewardedVideo.notifyListenerThatAdWasClicked()
        }
    }

    override fun showInternal(): Boolean {
        // AppLovin network implementation
        incentivizedInterstitial?.let {
            incentivizedInterstitial?.show(
                activity,
                createRewardListener(),
                null,
                null,
                createAdClickListener()
            )
            // Pause and shown are notified right after show is called, not from a display
            // callback.
            notifyListenerPauseForAd()
            notifyListenerThatAdIsShown()
            return true
        }
        return false
    }

    private fun createRewardListener() = object : AppLovinAdRewardListener {
        override fun userRewardVerified(ad: AppLovinAd, map: Map<String, String>?) {
            this@AppLovinRewardedVideo.notifyListenerThatUserEarnedIncentive(
                map?.let {
                    AATKitReward(
                        it["currency"].toString(),
                        it["amount"].toString()
                    )
                }
            )
        }

        // Failed validation, over-quota and rejected rewards are not passed on to the listener.
        override fun validationRequestFailed(appLovinAd: AppLovinAd, responseCode: Int) {}
        override fun userOverQuota(ad: AppLovinAd, map: Map<String, String>?) {}
        override fun userRewardRejected(ad: AppLovinAd, map: Map<String, String>?) {}
    }

    override fun unloadInternal() {
        // Releases the zone id, or, when this instance holds it, frees the shared zoneless slot
        // for the next instance.
        zoneId?.let {
            AppLovinHelper.removeZoneIdInUse(it)
        } ?: run {
            if (usesSlotWithoutZoneId) usedRewardedVideoWithoutZoneId = false
        }
        zoneId = null
        usesSlotWithoutZoneId = false
    }

    companion object {
        /**
         * Shared by every instance in the process; true while some instance holds the zoneless
         * slot.
         */
        private var usedRewardedVideoWithoutZoneId = false
    }
}

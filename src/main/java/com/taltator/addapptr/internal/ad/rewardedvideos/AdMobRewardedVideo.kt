/*
 * Loads and shows a Google Mobile Ads rewarded ad for the shared RewardedVideoAd base class and
 * passes the SDK's callbacks on to that base's notify methods. loadInternal sets global MobileAds
 * options and builds a request that carries consent extras, keywords and content URLs. It then
 * starts an asynchronous load. The load callback stores the RewardedAd and attaches server-side
 * verification, full-screen and paid-event handlers. showInternal can only succeed after that
 * callback has stored the ad, and unloadInternal detaches and drops the ad.
 */
package com.taltator.addapptr.internal.ad.rewardedvideos

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.taltator.addapptr.AATKitNetworkImpression
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ConsentImplementation
import com.taltator.addapptr.internal.ad.RewardedVideoAd
import com.taltator.addapptr.internal.ad.networkhelpers.GoogleHelper
import com.taltator.addapptr.internal.module.ChildNetworkStopList
import com.taltator.addapptr.internal.module.TargetingInformation

internal class AdMobRewardedVideo : RewardedVideoAd() {
    /**
     * Null until onAdLoaded stores an ad, and null again after unloadInternal; showInternal checks
     * it to decide whether anything can be shown.
     */
    private var rewardedAd: RewardedAd? = null

    override fun showInternal(): Boolean {
        rewardedAd?.let {
            rewardedAd?.show(activity, createOnUserEarnedRewardListener())
            return true
        }
        return false
    }

    override fun loadInternal(activity: Activity, adId: String, waterfallId: String): Boolean {
        // The ad unit is the second colon-separated token when one exists, otherwise the whole id:
        // "x:unit" and "unit" both give "unit", and any tokens after the second are ignored.
        val adIdTokens = adId.split(":")
        val adUnitId = adIdTokens.getOrElse(1) { adIdTokens[0] }

        MobileAds.initialize(this.activity)
        MobileAds.setAppMuted(isMuteVideoAds)
        // Child-directed tagging is set globally: 1 when ChildNetworkStopList marks the app as
        // child-directed, otherwise 0.
        val requestConfiguration = MobileAds.getRequestConfiguration()
            .toBuilder()
            .setTagForChildDirectedTreatment(if (ChildNetworkStopList.isChildDirected) 1 else 0)
            .build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        RewardedAd.load(
            activity.applicationContext,
            adUnitId, getAdRequest(targetingInformation),
            createRewardedAdLoadCallback()
        )
        // Returns true as soon as the request starts; the result arrives later through the load
        // callback.
        return true
    }

    private fun getAdRequest(information: TargetingInformation?): AdRequest {
        val builder = AdRequest.Builder().setRequestAgent("gravite")
        // GDPR
        if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentStringVersion() != ConsentImplementation.ConsentStringVersion.CONSENT_VERSION_2 && ConsentHelper.getConsentForNetwork(config.network) == NonIABConsent.WITHHELD) {
            // Non-personalised ads and restricted data processing are requested only when consent
            // is required, the consent string is not version 2, and this network's consent is
            // withheld.
            val extras = Bundle()
            extras.putString("npa", "1")
            extras.putInt("rdp", 1)
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        // Keywords
        information?.keywordTargetingMap?.values?.let { arrayLists ->
            for (arrayList in arrayLists) {
                // Every keyword in every map entry is added; the map keys themselves are not sent.
                for (keyword in arrayList) {
                    builder.addKeyword(keyword)
                }
            }
        }

        // Neighbouring content URLs take precedence. The single content URL is used only when the
        // URL list is null, because the builder call on the left never yields null.
        information?.multiContentTargetingUrls?.let {
            builder.setNeighboringContentUrls(it)
        } ?: information?.contentTargetingUrl?.let {
            builder.setContentUrl(it)
        }
        return builder.build()
    }

    override fun unloadInternal() {
        // Detaching the callback before dropping the reference stops the released ad from routing
        // dismiss, show or click events into this instance.
        rewardedAd?.fullScreenContentCallback = null
        rewardedAd = null
    }

    private fun createRewardedAdLoadCallback() = object : RewardedAdLoadCallback() {
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            super.onAdLoaded(rewardedAd)
            this@AdMobRewardedVideo.rewardedAd = rewardedAd
            // Server-side verification options are set only when info is present; custom data is
            // added only when it is non-null, while the user id is always passed.
            info?.let { info ->
                val ssvBuilder = ServerSideVerificationOptions.Builder()
                info.customString?.let {
                    ssvBuilder.setCustomData(it)
                }
                ssvBuilder.setUserId(info.userId)
                this@AdMobRewardedVideo.rewardedAd?.setServerSideVerificationOptions(ssvBuilder.build())
            }

            // Handlers are attached before the loaded notification, so a show started from that
            // notification already reports dismissal, display and clicks.
            this@AdMobRewardedVideo.rewardedAd?.fullScreenContentCallback =
                createFullScreenContentCallback()

            notifyListenerThatAdWasLoaded()
            this@AdMobRewardedVideo.rewardedAd?.onPaidEventListener = OnPaidEventListener {
                // Example: valueMicros 1,500,000 becomes 1500.0.
                val revenue = it.valueMicros.toDouble() / 1000 // downsizing from 10^6 to 10^3
                val currencyCode = it.currencyCode
                val precision = GoogleHelper.aatKitPrecisionFrom(it.precisionType)
                notifyListenerNetworkImpression(
                    AATKitNetworkImpression(revenue, currencyCode, precision)
                )
            }
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            notifyListenerThatAdFailedToLoad(error.message)
        }
    }

    /**
     * The reward amount reaches AATKitReward as text, so an amount of 10 becomes "10".
     */
    private fun createOnUserEarnedRewardListener() = OnUserEarnedRewardListener { rewardItem ->
        notifyListenerThatUserEarnedIncentive(
            AATKitReward(
                rewardItem.type,
                rewardItem.amount.toString()
            )
        )
    }

    private fun createFullScreenContentCallback() = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() =
            this@AdMobRewardedVideo.fallbackNotifyListenerThatAdWasDismissed()

        override fun onAdFailedToShowFullScreenContent(adError: AdError) =
            notifyListenerThatAdFailedToLoad(adError.message)

        // Pause is notified before the shown event, so listeners see the pause first.
        override fun onAdShowedFullScreenContent() {
            this@AdMobRewardedVideo.notifyListenerPauseForAd()
            this@AdMobRewardedVideo.notifyListenerThatAdIsShown()
        }

        override fun onAdClicked() =
            this@AdMobRewardedVideo.notifyListenerThatAdWasClicked()
    }
}

/*
 * Acts as a banner bidder for the RTB SDK, backed by the Google Mobile Ads SDK. loadSignals asks
 * AdMob for a bidding query token and hands it to signalsDelegate, together with the ad ID, a
 * hybrid flag, the helper's version and the request ID. Once a bid has won, renderCreative loads
 * the winning ad string into a new AdView of the mapped size. The AdView's listener then forwards
 * load, failure, click, open and close events to adDelegate and reads impression and click URLs
 * from the stored extraInfo. activity, adID and requestId must be set, and setBannerSize must be
 * called, before these methods run; otherwise each one logs and returns without doing anything.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.os.Bundle
import android.util.Size
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.taltator.addapptr.internal.ad.networkhelpers.AdMobDSPHelper
import com.taltator.addapptr.internal.http.GetRequest
import com.taltator.addapptr.internal.module.Logger
import com.melnoto.sdk.RTBDSPDelegate
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPBannerDelegate
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol

internal class AdMobDSPBanner : RTBDSPBannerProtocol {

    override var activity: Activity? = null

    override var adID: String? = null

    override var adDelegate: RTBDSPBannerDelegate? = null

    override var bidderName = "Admob"

    override var requestId: String? = null

    override var signalsDelegate: RTBDSPDelegate? = null

    /**
     * Only renderCreative creates this view and only unload clears it, so getBannerView returns
     * null before a render and after an unload.
     */
    private var adView: AdView? = null

    /**
     * Holds the extra info from the latest render so the listener can read its impression and
     * click URLs; once unload clears it, later callbacks skip those requests.
     */
    private var extraInfo: RTBBidderExtraInfo? = null

    /**
     * Stays null until setBannerSize is called, and renderCreative stops early while it is null.
     */
    private var size: Size? = null

    override fun setBannerSize(size: Size) {
        this.size = size
    }

    override fun getBannerView(): View? {
        Logger.debug("Retrieving an ad for ad view: $adView")
        return adView
    }

    override fun loadSignals() {
        if (adID == null) {
            Logger.debug("Missing adID")
            return
        }

        if (requestId == null) {
            Logger.debug("Missing requestId")
            return
        }

        // The property is copied into a local because a mutable property cannot be smart-cast
        // after the null check.
        val activity = activity

        if (activity == null) {
            Logger.debug("Missing activity")
            return
        }

        // The extras bundle marks the request as a hybrid setup and carries requestId, which is
        // also returned in the signals map so the two can be matched.
        val request = AdRequest.Builder()
            .setRequestAgent("gravite")
            .addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply {
                putString("placement_req_id", requestId.toString())
                putString("query_info_type", "requester_type_2")
                putBoolean("is_hybrid_setup", true)
            })
            .build()

        // The token is generated asynchronously and exactly one callback reports back; if
        // signalsDelegate is null at that point, the result is dropped.
        QueryInfo.generate(activity, AdFormat.BANNER, request,
            adID!!, object : QueryInfoGenerationCallback() {
                override fun onSuccess(queryInfo: QueryInfo) {
                    Logger.debug("Got signals: $queryInfo")
                    // The ID_HYBRID value of "1" mirrors the is_hybrid_setup flag sent in the
                    // request extras.
                    signalsDelegate?.didCollectSignals(this@AdMobDSPBanner, mapOf(
                        AdMobDSPHelper.Constants.SIGNAL.value to queryInfo.query!!,
                        AdMobDSPHelper.Constants.AD_ID.value to adID!!,
                        AdMobDSPHelper.Constants.ID_HYBRID.value to "1",
                        AdMobDSPHelper.Constants.VERSION.value to AdMobDSPHelper.version,
                        AdMobDSPHelper.Constants.REQUEST_ID.value to requestId!!
                    ))
                }

                override fun onFailure(error: String) {
                    Logger.error("Failed to get signals with error: $error")
                    signalsDelegate?.didFailToCollectSignals(this@AdMobDSPBanner, error)
                }
            })
    }

    /**
     * pause and resume only log; the AdView itself is neither paused nor resumed here.
     */
    override fun pause() {
        Logger.verbose("Pausing ad")
    }

    override fun resume(activity: Activity) {
        Logger.verbose("Resuming ad with: $activity")
    }

    override fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo) {
        val activity = this.activity
        val adID = this.adID
        val size = this.size

        if (adID == null) {
            Logger.debug("Missing adID")
            return
        }

        if (size == null) {
            Logger.debug("Missing size")
            return
        }

        if (activity == null) {
            Logger.debug("Missing activity")
            return
        }

        // getBannerSize reads the field rather than the local copy. An unsupported size such as
        // Size(320, 100) maps to null, so the method returns without creating a view.
        val adSize = getBannerSize()

        if (adSize == null) {
            Logger.debug("Missing adSize")
            return
        }

        Logger.debug("Will request ad with adString: $creative")

        // This replaces any extra info from an earlier render, so the tracking URLs always belong
        // to the latest creative.
        this.extraInfo = extraInfo

        // Setting the ad string makes AdMob render the won bid's creative instead of running its
        // own ad selection.
        val builder = AdRequest.Builder()
            .setAdString(creative)

        val adView = AdView(activity)
        adView.adUnitId = adID
        adView.setAdSize(adSize)
        adView.adListener = createAdListener()

        // The view is stored before the UI-thread post, and the lambda reads this.adView. If
        // unload runs before the post executes, the field is null and nothing loads.
        this.adView = adView

        // set to run on UI thread
        activity.runOnUiThread {
            this.adView?.loadAd(builder.build())
        }
    }

    override fun unload() {
        // The view is destroyed before the reference is dropped, so the destroy call still reaches
        // it.
        adView?.destroy()
        extraInfo = null
        adView = null
    }

    /**
     * The match uses exact Size equality, so Size(320, 53) and Size(320, 50) both yield
     * AdSize.BANNER, while any size not listed yields null.
     */
    private fun getBannerSize(): AdSize? {
        return when (size) {
            Size(320, 53), Size(320, 50) -> AdSize.BANNER
            Size(728, 90) -> AdSize.LEADERBOARD
            Size(300, 250) -> AdSize.MEDIUM_RECTANGLE
            Size(468, 60) -> AdSize.FULL_BANNER
            else -> null
        }
    }

    private fun createAdListener(): AdListener {
        return object : AdListener() {
            override fun onAdLoaded() {
                Logger.debug("ad loaded $adView")
                adDelegate?.dspAdViewDidReceiveAd(this@AdMobDSPBanner, bidderName)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Logger.debug("failed to load ad with error: ${error.message}")
                adDelegate?.dspAdViewDidFailToReceiveAd(this@AdMobDSPBanner, error.message!!, bidderName)
            }

            override fun onAdClicked() {
                Logger.debug("Click on an ad")
                // A GetRequest is built only when the stored extra info has a click URL, but the
                // click is forwarded to the delegate either way.
                extraInfo?.clickUrl?.let { GetRequest(it, null, null) }
                adDelegate?.dspAdViewDidRecordClick(this@AdMobDSPBanner, bidderName)
            }

            override fun onAdClosed() {
                Logger.debug("Did close ad")
                adDelegate?.dspAdViewDidResumeAfterAd(this@AdMobDSPBanner, bidderName)
            }

            override fun onAdImpression() {
                // Impressions only touch the tracking URL; no delegate method is called for them.
                extraInfo?.impressionUrl?.let { GetRequest(it, null, null) }
            }

            override fun onAdOpened() {
                Logger.debug("Will open ad")
                adDelegate?.dspAdViewDidPauseForAd(this@AdMobDSPBanner, bidderName)
            }
        }
    }

}

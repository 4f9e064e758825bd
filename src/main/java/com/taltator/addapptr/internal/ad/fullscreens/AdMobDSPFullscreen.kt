/*
 * Connects a real-time bidding flow to AdMob interstitials in two phases. loadSignals needs adID,
 * requestId and the activity set first; it asks QueryInfo for a bidding signal and hands it, with
 * the ad id, version and request id, to the signals delegate. When a bid wins, renderCreative
 * loads an InterstitialAd from the returned ad string on the UI thread, and the load callback
 * keeps the ad and attaches the content callback. show displays that ad, the content callback
 * sends tracking requests and reports click, pause and resume to the ad delegate, and unload drops
 * the ad and extra info.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.taltator.addapptr.internal.ad.banners.AdMobDSPBanner
import com.taltator.addapptr.internal.ad.networkhelpers.AdMobDSPHelper
import com.taltator.addapptr.internal.http.GetRequest
import com.taltator.addapptr.internal.module.Logger
import com.melnoto.sdk.RTBDSPDelegate
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPInterstitialDelegate
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol

internal class AdMobDSPFullscreen: RTBDSPInterstitialProtocol {

    /**
     * Sent as the bidder name in every ad delegate callback.
     */
    override var bidderName: String = "Admob"
    override var adID: String? = null
    private var activity: Activity? = null
    private var adDelegate: RTBDSPInterstitialDelegate? = null
    private var requestId: String? = null
    private var signalsDelegate: RTBDSPDelegate? = null
    /**
     * Set only in onAdLoaded and cleared by unload; show depends on it being non-null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept from renderCreative so the content callback can use its click and impression URLs.
     */
    private var extraInfo: RTBBidderExtraInfo? = null

    fun getActivity(): Activity? = activity

    override fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getAdDelegate(): RTBDSPInterstitialDelegate? = adDelegate

    override fun setAdDelegate(adDelegate: RTBDSPInterstitialDelegate?) {
        this.adDelegate = adDelegate
    }

    fun getRequestId(): String? = requestId

    override fun setRequestId(requestId: String?) {
        this.requestId = requestId
    }

    fun getSignalsDelegate(): RTBDSPDelegate? = signalsDelegate

    override fun setSignalsDelegate(signalsDelegate: RTBDSPDelegate?) {
        this.signalsDelegate = signalsDelegate
    }

    /**
     * If adID, requestId or the activity is missing, this logs at debug level and returns without
     * calling either signals delegate method.
     */
    override fun loadSignals() {
        adID?:run {
            if (Logger.isLoggable(Log.DEBUG)){
                Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Missing adID"))
            }
            return
        }

        requestId?:run {
            if (Logger.isLoggable(Log.DEBUG)){
                Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Missing requestId"))
            }
            return
        }

        activity?:run {
            if (Logger.isLoggable(Log.DEBUG)){
                Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Missing activity"))
            }
            return
        }

        val adRequestBuilder = AdRequest.Builder()
            .setRequestAgent("gravite")

        val extras = Bundle()
        // The placement request id goes into the AdMob network extras alongside the hybrid flags,
        // and the same id is returned in the signals map.
        extras.putString("placement_req_id", requestId.toString())
        extras.putString("query_info_type", "requester_type_2")
        extras.putBoolean("is_hybrid_setup", true)

        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

        activity?.let {
            // The request built here, with its request agent and extras, serves only to generate
            // the bidding signal; no ad is loaded from it.
            QueryInfo.generate(it, AdFormat.INTERSTITIAL, adRequestBuilder.build(),  adID!!, object: QueryInfoGenerationCallback() {
                override fun onSuccess(queryInfo: QueryInfo) {
                    if (Logger.isLoggable(Log.DEBUG)){
                        Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Got signals: ${queryInfo.toString()}"))
                    }
                    // Keys come from the AdMobDSPHelper constants. The hybrid entry is always "1",
                    // and the query string is the signal passed on to the bidder.
                    val signals =  hashMapOf(
                        Pair(AdMobDSPHelper.Constants.SIGNAL.value, queryInfo.query),
                        Pair(AdMobDSPHelper.Constants.AD_ID.value, adID!!),
                        Pair(AdMobDSPHelper.Constants.ID_HYBRID.value, "1"),
                        Pair(AdMobDSPHelper.Constants.VERSION.value, AdMobDSPHelper.version),
                        Pair(AdMobDSPHelper.Constants.REQUEST_ID.value, requestId!!),
                    )

                    signalsDelegate?.didCollectSignals(this@AdMobDSPFullscreen, signals)
                }

                override fun onFailure(error: String) {
                    if (Logger.isLoggable(Log.ERROR)){
                        Logger.log(Log.ERROR, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Failed to get signals with error: $error"))
                    }

                    // The generation error text reaches the signals delegate unchanged.
                    signalsDelegate?.didFailToCollectSignals(this@AdMobDSPFullscreen, error)
                }
            })
        }
    }

    /**
     * pause and resume only log; neither touches the interstitial.
     */
    override fun pause() {
        if (Logger.isLoggable(Log.VERBOSE)){
            Logger.log(Log.VERBOSE, Logger.formatMessage(AdMobDSPBanner::class.java,"Pausing ad"))
        }
    }

    override fun resume(activity: Activity) {
        if (Logger.isLoggable(Log.VERBOSE)){
            Logger.log(Log.VERBOSE, Logger.formatMessage(AdMobDSPBanner::class.java,"Resuming ad with: $activity"))
        }
    }

    /**
     * If adID or the activity is missing, this returns after logging without telling the ad
     * delegate.
     */
    override fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo) {
        val contextActivity = activity
        val contextAdUnitId = adID

        if (contextAdUnitId == null) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Missing adID"))
            }
            return
        }

        if (contextActivity == null) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Missing activity"))
            }
            return
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"Will request ad with adString: $creative"))
        }

        // Stored before the load starts so that tracking URLs are in place once the ad is shown.
        this.extraInfo = extraInfo

        val adRequest = AdRequest.Builder().setAdString(creative)

        // The load is posted to the activity's UI thread and uses the application context.
        contextActivity.runOnUiThread {
            InterstitialAd.load(
                contextActivity.applicationContext,
                contextAdUnitId,
                adRequest.build(),
                this.createInterstitialAdLoadCallback()
            )
        }
    }

    /**
     * Returns false when no ad has loaded yet or after unload; true means show was called on the
     * loaded ad.
     */
    override fun show(activity: Activity): Boolean {
        interstitialAd?.let {
            it.show(activity)
            return true
        }?:run {
            return false
        }
    }

    /**
     * Removing the content callback stops later show events on this ad object from reaching the
     * delegate or building tracking requests.
     */
    override fun unload() {
        interstitialAd?.let {
            it.fullScreenContentCallback = null
        }
        extraInfo = null
        interstitialAd = null
    }

    private fun createFullScreenContentCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdClicked() {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPBanner::class.java, "Click on an ad"))
                }
                // A GetRequest is built for the click URL only when extraInfo exists and has one;
                // the delegate is told of the click either way.
                extraInfo?.let {
                    it.clickUrl?.let { url ->
                        GetRequest(url, null, null)
                    }
                }
                adDelegate?.dspAdViewDidRecordClick(this@AdMobDSPFullscreen, bidderName);
            }

            override fun onAdDismissedFullScreenContent() {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPBanner::class.java, "Did close ad"))
                }
                // Dismissal maps to resume, just as showing maps to pause below.
                adDelegate?.dspAdViewDidResumeAfterAd(this@AdMobDSPFullscreen, bidderName)
            }

            /**
             * Show failures are not forwarded, so the delegate gets no callback when showing
             * fails.
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when an ad fails to show full screen content.
            }

            override fun onAdShowedFullScreenContent() {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPBanner::class.java, "Will open ad"))
                }
                adDelegate?.dspAdViewDidPauseForAd(this@AdMobDSPFullscreen, bidderName)
            }

            override fun onAdImpression() {
                extraInfo?.let {
                    it.impressionUrl?.let { url ->
                        GetRequest(url, null, null)
                    }
                }
            }
        }
    }

    private fun createInterstitialAdLoadCallback(): InterstitialAdLoadCallback {
        return object: InterstitialAdLoadCallback() {
            /**
             * The AdMob error message becomes the failure reason, and any previously stored
             * interstitialAd is left unchanged.
             */
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPBanner::class.java, "failed to load ad with error: ${loadAdError.message}"))
                }
                adDelegate?.dspAdViewDidFailToReceiveAd(this@AdMobDSPFullscreen, loadAdError.message, bidderName)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                super.onAdLoaded(ad)

                // The ad is stored and its content callback attached before the delegate is
                // notified, so a show call made from dspAdViewDidReceiveAd finds the ad ready.
                this@AdMobDSPFullscreen.interstitialAd = ad
                this@AdMobDSPFullscreen.interstitialAd?.fullScreenContentCallback = this@AdMobDSPFullscreen.createFullScreenContentCallback()

                if (Logger.isLoggable(Log.DEBUG)){
                    Logger.log(Log.DEBUG, Logger.formatMessage(AdMobDSPFullscreen::class.java,"ad loaded ${ad.toString()}"))
                }
                adDelegate?.dspAdViewDidReceiveAd(this@AdMobDSPFullscreen, bidderName)
            }
        }
    }
}

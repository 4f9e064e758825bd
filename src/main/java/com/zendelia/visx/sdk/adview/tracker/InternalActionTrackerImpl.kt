/*
 * Turns ad-loading and ad-lifecycle events into side effects on the shared VisxAdSDKManager. Most
 * events are logged, and several are forwarded to the manager's actionTracker. handleAdResponse is
 * the entry point for a server reply. It branches on content type: HTML markup goes to the ad
 * view, JSON goes to backfilling mediation, and null, empty or unknown replies go to
 * onAdLoadingFailed. onAdLoadingFailed uses the manager's requestState as a countdown of remaining
 * tries. It either gives up or schedules a new ServerRequestTask on mainHandler after one second.
 * onAdLoadingFinished pushes sizes and the effect into the loaded creative, records environment
 * data and arms the expiration timer.
 */
package com.zendelia.visx.sdk.adview.tracker

import android.util.Log
import com.zendelia.visx.sdk.VisxAdManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.Effect
import com.zendelia.visx.sdk.connection.ServerRequestTask
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingMediationHandler
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingResponseParser
import com.zendelia.visx.sdk.util.Convert
import com.zendelia.visx.sdk.util.ExpirationTimeoutUtil
import com.zendelia.visx.sdk.util.JSONEnv
import com.zendelia.visx.sdk.util.display.SizeManager
import org.json.JSONException
import org.json.JSONObject

class InternalActionTrackerImpl(val adManager: VisxAdSDKManager) : ActionTracker {

    /**
     * Last effect forwarded by onEffectChange, kept so that repeated reports of the same effect
     * are dropped.
     */
    var currentEffect = ""
    /**
     * Becomes true on the first size change with both sides positive and is never reset in this
     * class.
     */
    var hasValidSize = false

    override fun onAdClicked() {
        logMessage("AdClicked", "onAdClicked")
    }

    override fun onAdClosed() {
        logMessage("AdClosed", "onAdClosed")
        // Closing an interstitial also counts as the user resuming the app, so the resume event is
        // logged too.
        if (adManager.isInterstitial) {
            onAdResumeApplication()
        }
    }

    override fun onAdLoadingFailed(visxAdManager: VisxAdManager, message: String, errorCode: Int,
                                   fatal: Boolean) {
        val info = " Error message: $message"

        // A retry may still be queued from an earlier failure; removing it first keeps at most one
        // pending ServerRequestTask.
        if (adManager.serverRequestTask != null) {
            adManager.mainHandler.removeCallbacks(adManager.serverRequestTask!!)
        }
        // Collapses the publisher's container to 0x0 so that a failed slot takes no space while
        // waiting or after giving up.
        SizeManager.setSize(adManager.containerWrapper, 0, 0)

        if (adManager.isInterstitial) {
            adManager.loadFailed = true
        }
        // requestState counts remaining tries. With 3 left and a non-fatal error it drops to 2,
        // and a retry is posted after 1000 ms. With 1 left it drops to 0, and loading stops even
        // if the error is not fatal.
        adManager.requestState--
        if (adManager.requestState <= 0) {
            adManager.actionTracker.onAdLoadingFailed(adManager, info, errorCode, fatal)
            logMessage("AdLoadingFailed Maximum number of request tries exceeded, aborting. $info", "onAdLoadingFailed")
        } else if (fatal) {
            adManager.actionTracker.onAdLoadingFailed(adManager, info, errorCode, true)
            logMessage("AdLoadingFailed Additional info: $info", "onAdLoadingFailed")
        } else {
            val logText = "Failed to load ad, waiting to start next try in 1 seconds.$info"
            Log.e("VISX-SDK", logText)
            // A fresh task is created for each retry and stored so that the next failure can
            // cancel it.
            adManager.serverRequestTask = ServerRequestTask(adManager)

            adManager.mainHandler.postDelayed(adManager.serverRequestTask!!, 1000)
            adManager.actionTracker.onAdLoadingFailed(adManager, info, errorCode, false)
            logMessage("AdLoadingFailed Additional info: $info", "onAdLoadingFailed")
        }
    }

    override fun onAdLoadingStarted(visxAdManager: VisxAdManager) {
        adManager.actionTracker.onAdLoadingStarted(visxAdManager)
    }

    override fun onAdLoadingFinished(visxAdManager: VisxAdManager, customMessage: String) {
        // The viewport update sends the current view width and height both as the size and as the
        // maximum, with "none" standing in for an empty effect.
        adManager.javaScriptBridge.maxSize.let {
            adManager.javaScriptBridge.handler
                .sendViewportUpdate(adManager, if (adManager.actualEffect.isEmpty()) "none" else
                    adManager.actualEffect, adManager.viewWidth.toString(),
                        adManager.viewHeight.toString(), adManager.viewWidth.toString(),
                        adManager.viewHeight.toString())
        }

        adManager.actionTracker.onAdLoadingFinished(visxAdManager, customMessage)
        adManager.adViewContainer?.let { container ->
            val webview = adManager.adView

            if (webview != null) {
                val width = adManager.viewWidth.toString()
                val height = adManager.viewHeight.toString()
                val maxWidth = adManager.adViewContainer?.width.toString()
                val maxHeight = adManager.adViewContainer?.height.toString()
                webview.let {
                    // Initializing Placement Dimensions
                    if (Convert.toNumber(height) > 1 && Convert.toNumber(width) > 1) {
                        it.executeScript("mraid.initPlacementDimensions($width, " +
                                "$height, " + width + ", " + height + ");")
                    } else {
                        it.executeScript("mraid.initPlacementDimensions($width, " +
                                "$height, " + maxWidth + ", " + maxHeight + ");")
                    }
                }
            } // end if

        }

        adManager.adViewContainer?.let { container ->
            val webview = adManager.adView
            webview?.let {
                // Initializing Placement Effect
                val effect = if (!adManager.actualEffect.isEmpty()) adManager.actualEffect else "none"
                it.executeScript("mraid.initPlacementEffect('$effect');")
            }
        }

        logMessage("AdLoadingFinished", "onAdLoadingFinished()")

        // Ad expires after 30 minutes for interstitials, 15 minutes otherwise
        val maxViewableInSeconds: Long = if (adManager.isInterstitial) 1800 else 900
        // 1800 s becomes 1,800,000 ms and 900 s becomes 900,000 ms. The runnable is posted only
        // when an expirationHandler exists.
        val maxViewableInMillis = maxViewableInSeconds * 1000
        adManager.expirationHandler?.postDelayed(ExpirationTimeoutUtil.createExpirationRunnable(this,
                adManager), maxViewableInMillis)

        // Falls back to an empty user agent when no ad view exists yet.
        adManager.jsonEnv.put(JSONEnv.Category.DEVICE, "userAgent", adManager.adView?.settings
                ?.userAgentString ?: "")
        // Records the class name of the wrapper's parent. A missing parent becomes the text "null"
        // through Kotlin's nullable toString.
        adManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "publisherAdContainer",
                adManager.containerWrapper?.parent?.javaClass?.simpleName.toString())

        val maxSize = JSONObject()
        maxSize.put("width", adManager.javaScriptBridge.maxWidth)
        maxSize.put("height", adManager.javaScriptBridge.maxHeight)
        adManager.jsonEnv.put(JSONEnv.Category.CREATIVE, "maxSize", maxSize)

        Effect.scrollForEffectUpdate(adManager.anchorView)

        // An interstitial that is not already fullscreen is shown as a modal only after all of the
        // setup above has run.
        if (adManager.isInterstitial && !adManager.isFullscreen) {
            adManager.showModalInterstitial()
        }
    }

    override fun onAdLeftApplication() {
        logMessage("AdLeftApplication", "onAdLeftApplication")
    }

    override fun onAdRequestStarted(visxAdManager: VisxAdManager) {
        // Forwards this tracker's adManager rather than the visxAdManager argument.
        adManager.actionTracker.onAdRequestStarted(adManager)
        logMessage("AdRequestStarted", "onAdRequestStarted()")
    }

    override fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double,
                                      currency: String) {
        logMessage("Header Bidding - AdResponseReceived", "onAdResponseReceived")
    }

    override fun onAdResumeApplication() {
        logMessage("AdResumeApplication", "onAdResumeApplication")
    }

    override fun onAdSizeChanged(width: Int, height: Int) {
        if (height > 0 && width > 0) {
            hasValidSize = true
        }
        logMessage("SizeChange $width:$height", "onAdSizeChanged")
    }

    override fun onInterstitialClosed() {
        logMessage("InterstitialWillBeClosed", "onInterstitialClosed")
    }

    override fun onInterstitialWillBeClosed() {
        logMessage("InterstitialWillBeClosed", "onInterstitialWillBeClosed")
    }

    override fun stickyAdClosed(visxAdManager: VisxAdManager) {
    }

    override fun stickyAdOpened(visxAdManager: VisxAdManager) {
    }

    override fun stickyAdWillBeClosed(visxAdManager: VisxAdManager) {
    }

    override fun onLandingPageOpened(won: Boolean) {
        logMessage("LandingPageOpened", "onLandingPageOpened")
    }

    override fun onVideoFinished() {
        logMessage("VideoFinished", "onVideoFinished")
    }

    override fun onEffectChange(effect: String) {
        // Empty effects and repeats of currentEffect are ignored, so listeners see each change
        // only once.
        if (effect.isNotEmpty() && effect != currentEffect) {
            currentEffect = effect
            adManager.actionTracker.onEffectChange(effect)
            logMessage("EffectChange: $effect", "onEffectChange")
        }
    }

    override fun onAdViewable() {
        adManager.actionTracker.onAdViewable()
    }

    /**
     * Classifies a raw server reply. Null and empty bodies are reported as non-fatal failures, so
     * they use up a try and trigger a retry if any remain. The contentType is matched as an exact
     * string, so a value such as "application/json; charset=utf-8" falls to the unrecognised
     * branch.
     */
    fun handleAdResponse(response: String?, contentType: String) {
        if (response == null) {
            onAdLoadingFailed(adManager, "VIS.X: Ad was requested, but server has " +
                    "responded with HTTP Status Code 5xx. Try again later. Additional info: Ad " +
                    "server response null", VisxError.AD_REQUEST_SERVER_ISSUE.code, false)
            VISXLog.log(LogType.CONSOLE, "InternalActionTrackerImpl", "VIS.X: Ad was requested, but server has " +
                    "responded with HTTP Status Code 5xx. Try again later. Additional info: Ad " +
                    "server response null", VisxLogLevel.INFO, "onAdResponseReceived", adManager)
            return
        }
        if (response.isEmpty()) {
            onAdLoadingFailed(adManager,"VIS.X: There is no ad to show.",
                    VisxError.NO_AD.code, false)
            VISXLog.log(LogType.CONSOLE, "InternalActionTrackerImpl", "VIS.X: There is no ad to show.",
                    VisxLogLevel.DEBUG, "onAdResponseReceived", adManager)
            return
        }

        when (contentType) {
            "application/json" -> {
                try {
                    val backfilling = BackfillingResponseParser.parse(response)
                    // The current view and JS bridge are torn down only when at least one
                    // backfilling ad exists. An empty list leaves the current state alone and
                    // reports no failure; malformed JSON reports a non-fatal failure.
                    if (backfilling.ads != null && !backfilling.ads.isEmpty()) {
                        adManager.adViewContainer?.removeAllViews()
                        adManager.javaScriptBridge.destroy()

                        adManager.backfillingHandler = BackfillingMediationHandler(
                                backfilling, adManager,
                                adManager.internalTracker, adManager.actionTracker)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    onAdLoadingFailed(adManager, VisxError.AD_RESPONSE_EXCEPTION.message,
                            VisxError.AD_RESPONSE_EXCEPTION.code, false)
                }

            }
            "text/html" -> {

                // While a request is pending, only the markup is stored and the response is
                // reported with a NaN price in EUR. Rendering is left for later.
                if (adManager.isRequestPending) {
                    adManager.markup = response
                    adManager.actionTracker.onAdResponseReceived(adManager,
                            Double.NaN, "EUR")
                    logMessage("AdResponseReceived VIS.X SDK " +
                            "HeaderBidding enabled with price: null currency:" +
                            " ", "onAdResponseReceived")
                } else {
                    adManager.actionTracker.onAdResponseReceived(adManager,
                            Double.NaN, "EUR")
                    logMessage("AdResponseReceived", "onAdResponseReceived")

                    // The markup is set before setupAdView, which is called only when
                    // adManager.adSize is non-null.
                    adManager.markup = response
                    adManager.adSize?.let {
                        try {
                            // Errors and exceptions thrown while building the view are only logged
                            // remotely as warnings.
                            adManager.setupAdView()
                        } catch (e: Error) {
                            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "InternalActionTrackerImpl",
                                    "AdViewFailedWithException : " +
                                            Log.getStackTraceString(e), VisxLogLevel.WARNING,
                                    "initRenderAd", adManager)
                        } catch (e: Exception) {
                            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "InternalActionTrackerImpl",
                                    "AdViewFailedWithException : " +
                                            Log.getStackTraceString(e), VisxLogLevel.WARNING,
                                    "initRenderAd", adManager)
                        }
                    }
                } // end else
            }
            else -> {
                // An unknown content type is reported as fatal, so no retry is scheduled even when
                // tries remain.
                onAdLoadingFailed(adManager,"VIS.X: Ad response has failed due to an exception. See stack trace for additional information. VIS.X SDK Content type of the response not recognized",
                        VisxError.AD_RESPONSE_EXCEPTION.code, true)
            }
        }

    }

    /**
     * Shared helper for all lifecycle logs. It logs at DEBUG level to the console and to remote
     * logging, with name labelling the calling method.
     */
    fun logMessage(message: String, name: String) {
        VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "InternalActionTrackerImpl",
                message, VisxLogLevel.DEBUG, name, adManager)
    }
}

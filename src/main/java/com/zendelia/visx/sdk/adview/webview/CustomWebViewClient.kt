/*
 * Handles page-loading callbacks for the ad WebView owned by the given manager. It intercepts
 * navigations and landing-page resource loads so they open outside the ad, and reports click,
 * close and leave-application events to both trackers. It serves the bundled MRAID script from
 * assets, logs load errors remotely, and empties the container when the ad's renderer dies. On the
 * first finished page load it runs the MRAID ready sequence: placement type, DEFAULT state, the
 * 'ready' event, sizing, anchor lookup and measurement session start.
 */
package com.zendelia.visx.sdk.adview.webview

import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.BrowserHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.Util
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.display.SizeManager

internal class CustomWebViewClient(private val sdkManager: VisxAdSDKManager) : WebViewClient() {

    /**
     * Read once at construction. If the manager has no adView at that moment, onPageFinished never
     * runs its setup and onRenderProcessGone never matches the ad's WebView.
     */
    private val adView = sdkManager.adView
    /**
     * Set on the first onPageFinished so later calls on this client instance do not fire 'ready'
     * again or restart the setup.
     */
    private var pageFinished = false

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        logWebViewError("Error M: " + error.description + " error code: " + error.errorCode, "onReceivedError")
    }

    /**
     * Older deprecated overload; both overloads log through logWebViewError under the same method
     * name.
     */
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        logWebViewError("Error: $description error code: $errorCode", "onReceivedError")
    }

    override fun onLoadResource(view: WebView, url: String) {

        VISXLog.log("CustomWebViewClient onLoadResource: $url")

        super.onLoadResource(view, url)

        // Without a bridge or a landing-URL list, resource loads are only logged.
        if (sdkManager.javaScriptBridge?.getLandingPageURLs() == null) return

        if (sdkManager.javaScriptBridge?.getLandingPageURLs()?.contains(url) == true) {
            val landingUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url
            adView?.stopLoading()
            sdkManager.actionTracker.onAdClicked()
            sdkManager.internalTracker.onAdClicked()
            sdkManager.internalTracker.onAdClosed()
            BrowserHandler.openUrl(sdkManager, landingUrl, false)
        }
    }

    /**
     * Deprecated overload; both overloads delegate to processUrlLoading.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
       return processUrlLoading(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return processUrlLoading(url)
    }

    /**
     * Returns true for every non-empty URL, so the WebView never follows a navigation itself;
     * Util.openInBrowser's result only decides whether events are tracked. A null or empty URL
     * returns false and leaves loading to the WebView.
     */
    private fun processUrlLoading(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            VISXLog.log(
                logType = LogType.CONSOLE_REMOTE_LOGGING,
                tag = "CustomWebViewClient",
                message = "URL null or empty",
                logLevel = VisxLogLevel.DEBUG,
                methodName = "processUrlLoading()",
                listener = sdkManager
            )
            return false
        }
        if (Util.openInBrowser(sdkManager, url, false)) {
            // Interstitials report close before the click events.
            if (sdkManager.isInterstitial) {
                sdkManager.actionTracker.onAdClosed() // If this action occurs onAdClosed needs to be triggered
                sdkManager.internalTracker.onAdClosed()
            }
            // Order is click, left application, landing page opened, with each event sent to the
            // action tracker first and then the internal tracker.
            sdkManager.actionTracker.onAdClicked()
            sdkManager.internalTracker.onAdClicked()
            sdkManager.actionTracker.onAdLeftApplication()
            sdkManager.internalTracker.onAdLeftApplication()
            sdkManager.actionTracker.onLandingPageOpened(true)
            sdkManager.internalTracker.onLandingPageOpened(true)
        }
        return true
    }

    /**
     * All WebView failures go to remote logging at WARNING level with a common prefix.
     */
    private fun logWebViewError(message: String, methodName: String) {
        VISXLog.log(
            logType = LogType.REMOTE_LOGGING,
            tag = "CustomWebViewClient",
            message = "WebViewHasFailed : $message",
            logLevel = VisxLogLevel.WARNING,
            methodName = methodName,
            listener = sdkManager
        )
    }


    override fun onPageFinished(view: WebView, url: String) {
        // The null check also lets the later adView calls skip safe-call operators.
        if (pageFinished || adView == null) return
        pageFinished = true
        super.onPageFinished(view, url)
        adView.setPlacementType(sdkManager.placementType)
        // State and placement type are set before 'ready' is fired, so the creative's ready
        // handler sees them.
        adView.state = MraidProperties.State.DEFAULT
        adView.injectJavaScript("mraid.fireEvent('ready');")
        adView.getAbsoluteScreenSize()
        sdkManager.mraidState = MraidProperties.State.DEFAULT
        sdkManager.internalTracker.onAdLoadingFinished(sdkManager, "HTML Ad loaded in the VisxAdViewContainer.")
        // Sizing runs after loading is reported finished and before the view is made visible.
        SizeManager.applyAdSize(sdkManager)
        adView.visibility = View.VISIBLE
        sdkManager.registerMediaVolumeObserver()
        // Look up an anchor view only when none was set and the ad is not an interstitial
        if (sdkManager.anchorView == null && !sdkManager.isInterstitial) {
            sdkManager.autoDetectAnchorView()
        }
        // Computed after the anchor lookup because the position depends on sdkManager.anchorView.
        adView.defaultPosition = DisplayUtil.calculateDefaultPosition(sdkManager.context, sdkManager.anchorView)
        sdkManager.startOMSDKSession()
        VISXLog.log(
            logType = LogType.CONSOLE_REMOTE_LOGGING,
            tag = "CustomWebViewClient",
            message = "WebViewDidFinishLoading",
            logLevel = VisxLogLevel.DEBUG,
            methodName = "onPageFinished",
            listener = sdkManager
        )
    }


    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Only the ad's own WebView is handled here: removing it from the container and returning
        // true keeps the app running.
        if (adView == view) {
            sdkManager.containerWrapper?.removeAllViews()
            val renderingErrorMessage = "Web content rendering process killed: WebView removed from view hierarchy: ${view.hashCode()} detail: $detail"
            logWebViewError(renderingErrorMessage, "onRenderProcessGone")
            VISXLog.log(
                logType = LogType.CONSOLE_REMOTE_LOGGING,
                tag = "CustomWebViewClient",
                message = "AdRenderingFailedWithException : $renderingErrorMessage",
                logLevel = VisxLogLevel.WARNING,
                methodName = "onRenderProcessGone",
                listener = sdkManager
            )
            return true
        }

        // Any other WebView is logged as an error together with the ad unit and preferred id.
        val crashErrorMessage = "Web content rendering process killed: WebView caused app crash" + view.hashCode() + " detail: " + detail
        VISXLog.log(
            logType = LogType.REMOTE_ERROR,
            tag = "CustomWebViewClient",
            message = "AdViewCrashed : $crashErrorMessage" + " AdUnitID: ${sdkManager.adUnitId} AdvertiserID: ${sdkManager.getPreferredId()}",
            logLevel = VisxLogLevel.ERROR,
            methodName = "onRenderProcessGone",
            listener = sdkManager
        )

        VISXLog.log(
            logType = LogType.CONSOLE_REMOTE_ERROR,
            tag = "CustomWebViewClient",
            message = "WebViewHasFailed : $crashErrorMessage",
            logLevel = VisxLogLevel.WARNING,
            methodName = "onRenderProcessGone",
            listener = sdkManager
        )

        // App will crash if false is not returned
        return false
    }


    // Serves the bundled mraid.js and an empty favicon response for the SDK host
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return try {
            // A null request URL goes straight to default handling.
            if (request.url != null) {
                when (val url = request.url.toString()) {
                    "https://mobile-sdk-android.adsdk.example/favicon.ico" -> {
                        // Return an empty response for favicon.ico
                        WebResourceResponse(null, null, 204, "No Content", null, null)
                    }
                    else -> {
                        // Both conditions must hold: the URL starts with the SDK host and contains
                        // "mraid.js" anywhere, query included. The script is read from
                        // assets/visx/mraid.js.
                        if (url.startsWith("https://mobile-sdk-android.adsdk.example") && url.contains("mraid.js")
                        ) {
                            val inputStream = sdkManager.context.resources?.assets?.open("visx/mraid.js")
                            WebResourceResponse("application/javascript", "utf-8", inputStream)
                        } else {
                            super.shouldInterceptRequest(view, request)
                        }
                    }
                }
            } else {
                super.shouldInterceptRequest(view, request)
            }
        } catch (e: Exception) {
            // A failure such as an unreadable asset is logged with its stack trace, and the
            // request falls back to default handling.
            logWebViewError("Resource loading for request: ${request.url} failed with message: ${Log.getStackTraceString(e)}", "shouldInterceptRequest")
            super.shouldInterceptRequest(view, request)
        }
    }
}

package com.melnoto.sdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.model.BidResponse
import com.melnoto.sdk.network.BidRequestCallback
import com.melnoto.sdk.network.FullscreenRequestor
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPInterstitialDelegate
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol
import com.melnoto.sdk.signal.FullscreenSignalsHandler
import com.melnoto.sdk.util.AppContextHolder
import com.melnoto.sdk.util.Loggable
import com.melnoto.sdk.util.log2

/**
 * Fullscreen format
 *
 * Can load and present ads in an fullscreen view
 */
class RTBFullscreenAd(context: Context) {

    /**
     * Set ad delegate
     */
    var delegate: RTBFullscreenDelegate? = null

    /**
     * Get ad network name
     *
     * @return name
     */
    private val networkName = "Zentrova"

    /**
     * Logger
     */
    private val logger = Loggable { "RTBFullscreenAd" }

    /**
     * Holds bid response for later use when presenting the ad:
     * - will present the ad with data from the response
     * - contains indicator if should be loaded into a protocol adapter or can be presented by the fullscreen activity
     */
    private var lastResponse: BidResponse? = null

    /**
     * Set the DSP interstitial adapters
     */
    var dspAdapters: List<RTBDSPInterstitialProtocol>? = null
        set(adapters) {
            // Each adapter is given the shared dspDelegate, so every adapter's load, click and
            // pause events reach this ad's delegate. Adapters assigned later replace the list but
            // stay wired to the same delegate.
            field = adapters
            adapters?.forEach { it.setAdDelegate(dspDelegate) }
        }

    /**
     * Handler for network requests:
     * - loads an ad response to this `fullscreenAd`
     */
    private val requestManager = FullscreenRequestor()

    /**
     * Handler for switching to main thread:
     * - used mostly when notifying delegate methods
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Signal collector is used to add the signals to fullscreen ad requests
     */
    private val signalCollector = RTBDSPSignalCollector()

    /**
     * Reference to the activity used to present the ad:
     * - is `null` when ad not displayed or not yet presented
     */
    private var activeActivity: Activity? = null

    /**
     * Reference to the broadcast receiver used for listening to messages from the presented ad:
     * - is `null` when ad not displayed or not yet presented
     */
    private var activeReceiver: FullscreenBroadcastReceiver? = null

    /**
     * Will become true when using the custom close button
     */
    private var forceCloseBtn = false

    /**
     * Reference to a DSP adapter which "claims" the ad
     */
    private var loadedProtocol: RTBDSPInterstitialProtocol? = null

    /**
     * Callack for use with DSP interstitial protocol adapters
     */
    private val dspDelegate = object : RTBDSPInterstitialDelegate {
        override fun dspAdViewDidPauseForAd(ad: RTBDSPInterstitialProtocol, adNetworkName: String) {
            this@RTBFullscreenAd.logger.log2(Log.DEBUG, "for DSP adapter with name: $adNetworkName")
            delegate?.fullscreenAdDidPauseForAd(this@RTBFullscreenAd, adNetworkName)
        }

        // The bid info is built from lastResponse at the moment the adapter reports success. If no
        // response is held, price falls back to 0.0 and bidder name to an empty string.
        override fun dspAdViewDidReceiveAd(ad: RTBDSPInterstitialProtocol, adNetworkName: String) {
            val bidInfo = RTBBidInfo(
                lastResponse?.price ?: 0.0f,
                lastResponse?.bidderName.orEmpty(),
                lastResponse?.creativeId,
                lastResponse?.campaignId
            )
            this@RTBFullscreenAd.logger.log2(
                Log.DEBUG,
                "ad loaded for DSP adapter with name: $adNetworkName and bid info: $bidInfo"
            )
            // Recording the adapter makes show() hand presentation to it instead of the fullscreen
            // activity. Until this callback fires, show() falls through to presentActivity.
            loadedProtocol = ad
            delegate?.fullscreenAdDidReceiveAd(this@RTBFullscreenAd, bidInfo, adNetworkName)
        }

        override fun dspAdViewDidFailToReceiveAd(
            ad: RTBDSPInterstitialProtocol,
            error: String,
            adNetworkName: String
        ) {
            this@RTBFullscreenAd.logger.log2(Log.DEBUG, "error: $error - for DSP adapter with name: $adNetworkName")
            // The failed ad's response is dropped, so load() can start again and show() has
            // nothing left to present.
            lastResponse = null
            loadedProtocol = null
            delegate?.fullscreenAdDidFailToReceiveAd(this@RTBFullscreenAd, error, adNetworkName)
        }

        override fun dspAdViewDidResumeAfterAd(ad: RTBDSPInterstitialProtocol, adNetworkName: String) {
            this@RTBFullscreenAd.logger.log2(Log.DEBUG, "for DSP adapter with name: $adNetworkName")
            delegate?.fullscreenAdDidResumeAfterAd(this@RTBFullscreenAd, adNetworkName)
        }

        override fun dspAdViewDidRecordClick(ad: RTBDSPInterstitialProtocol, adNetworkName: String) {
            this@RTBFullscreenAd.logger.log2(Log.DEBUG, "for DSP adapter with name: $adNetworkName")
            delegate?.fullscreenAdDidRecordClick(this@RTBFullscreenAd, adNetworkName)
        }
    }

    /**
     * The application context is stored, not the passed context, so an Activity handed in is not
     * kept alive by the holder. The callback is set here, before any load() can start a request.
     */
    init {
        AppContextHolder.initialize(context.applicationContext)
        requestManager.setCallback(FullscreenRequestCallback())
    }

    /**
     * Load ad into this object with information from the given `RTBFullscreenRequestConfiguration`.
     *
     * @param requestConfig: RTBFullscreenRequestConfiguration - configure the load behaviour
     *
     * @return true if load initiated or false if cancelled
     */
    fun load(requestConfig: RTBFullscreenRequestConfiguration): Boolean {
        // A held response blocks a new load. It is cleared by presenting the ad, through
        // presentActivity or a DSP adapter, or by a failed request.
        if (lastResponse != null) {
            logger.log2(
                Log.ERROR,
                "Cannot load a new ad when ad is already loaded, to present the ad call show(activity) method."
            )
            return false
        }

        logger.log2(
            Log.DEBUG,
            "Will load with placementId: ${requestConfig.placementId}, for appId: ${requestConfig.bundleId}"
        )
        // The flag is captured at load time and only read later when the activity is presented.
        // Changing the configuration object after load() has no effect.
        forceCloseBtn = requestConfig.forceCloseButtonForMraid
        // Returning true only means signal collection started. The outcome arrives later through
        // FullscreenRequestCallback.
        signalCollector.collectSignal(dspAdapters, FullscreenSignalsHandler(this, requestConfig))
        return true
    }

    /**
     * Present the ad into the specified activity.
     *
     * @param activity: Activity
     *
     * @return true if the ad was presented or false if the presentation failed
     */
    fun show(activity: Activity): Boolean =
        loadedProtocol?.let {
            // An adapter's ad is shown once: the held response and adapter are dropped, so load()
            // can start the next ad.
            lastResponse = null
            loadedProtocol = null
            it.show(activity)
        } ?: presentActivity(activity)

    /**
     * Present the ad into the given activity.
     */
    private fun presentActivity(activity: Activity): Boolean {
        val response = lastResponse
        if (response == null) {
            logger.log2(Log.DEBUG, "Cannot show fullscreen, ad not loaded")
            return false
        }

        // create and register the broadcast receiver
        activeReceiver = FullscreenBroadcastReceiver(this)
        val intentFilter = IntentFilter().also {
            it.addAction("MRAID_AD_CLICKED")
            it.addAction("MRAID_FULLSCREEN_ACTIVITY_FINISH")
        }
        // From Android 13 a runtime receiver must declare whether it is exported. NOT_EXPORTED
        // limits delivery to broadcasts sent from inside this app. It is registered on the
        // application context, so it outlives a host activity destroyed while the ad is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.applicationContext.registerReceiver(activeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.applicationContext.registerReceiver(activeReceiver, intentFilter)
        }

        // update the active reference
        activeActivity = activity

        // create the intent
        val intent = Intent(activeActivity, RTBFullscreenActivity::class.java)

        // configure the fullscreen activity:
        // - set the html markup
        // - set the close button delay from the bid response
        // - show or hide own close button
        RTBFullscreenActivity.html = response.markup
        // These extra keys must match what RTBFullscreenActivity reads. The markup is passed
        // through a static field instead, which avoids the size limits on Intent extras.
        intent.putExtra("Close_button_delay", response.closeButtonDelay)
        intent.putExtra("Force_native_close_button", forceCloseBtn)

        // present the activity
        activeActivity?.startActivity(intent)

        // indicate that the ad will pause to the delegate
        mainHandler.post {
            // Posted rather than called directly, so the delegate hears about the pause on the
            // main thread after startActivity has returned.
            notifyDelegateDidPause(this)
        }

        // remove held response from memory
        lastResponse = null

        // Clearing the response makes each loaded ad presentable once; a second show() returns
        // false until load() succeeds again.
        return true
    }

    companion object {
        // MARK: - Private methods

        /**
         * Static function:
         * - notifies the fullscreen ad delegate about the fullscreen activity being presented on screen
         */
        private fun notifyDelegateDidPause(fullscreenAd: RTBFullscreenAd) {
            fullscreenAd.delegate?.fullscreenAdDidPauseForAd(fullscreenAd, fullscreenAd.networkName)
        }
    }

    private class FullscreenBroadcastReceiver(
        private val fullscreenAd: RTBFullscreenAd,
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Once activeReceiver has been reset after a finish, any late broadcast is ignored, so
            // the resume callback fires at most once per presentation.
            if (fullscreenAd.activeReceiver == null || intent.action == null) return

            when (intent.action) {
                "MRAID_AD_CLICKED" -> fullscreenAd.mainHandler.post {
                    notifyAdClicked(fullscreenAd)
                }

                "MRAID_FULLSCREEN_ACTIVITY_FINISH" -> {
                    // unregister the receiver, tolerating one that is no longer registered
                    fullscreenAd.activeActivity?.let { activity ->
                        fullscreenAd.activeReceiver?.let { receiver ->
                            try {
                                // The receiver is unregistered from the application context
                                // that registered it.
                                activity.applicationContext.unregisterReceiver(receiver)
                            } catch (e: IllegalArgumentException) {
                                // if the receiver has already been unregistered
                                fullscreenAd.logger.log2(Log.DEBUG, "Broadcast receiver already unregistered!")
                            }
                        }
                    }

                    // reset private members
                    fullscreenAd.activeActivity = null
                    // Both references are cleared even if unregistering threw, so the next
                    // presentation starts from a clean state.
                    fullscreenAd.activeReceiver = null

                    // indicate that the ad has resumed to the delegate
                    fullscreenAd.delegate?.fullscreenAdDidResumeAfterAd(fullscreenAd, fullscreenAd.networkName)
                }
            }
        }

        private companion object {
            /**
             * Static function:
             * - notifies the fullscreen ad delegate about the ad being clicked
             */
            private fun notifyAdClicked(fullscreenAd: RTBFullscreenAd) {
                fullscreenAd.delegate?.fullscreenAdDidRecordClick(fullscreenAd, fullscreenAd.networkName)
            }
        }
    }

    private inner class FullscreenRequestCallback : BidRequestCallback {
        override fun requestDidFail(msg: String) {
            logger.log2(Log.DEBUG, "Failure: $msg")
            // A failure also drops any claimed adapter, so show() cannot present an ad left over
            // from a previous load.
            lastResponse = null
            loadedProtocol = null
            mainHandler.post {
                notifyAdFailed(this@RTBFullscreenAd, msg)
            }
        }

        override fun requestDidSuccess(response: BidResponse) {
            logger.log2(Log.DEBUG, "Ad request success!")

            // replace auction price in the markup
            response.markup = response.markup.replace("\${AUCTION_PRICE}", response.price.toString())

            // set the last response
            lastResponse = response

            // reset loaded protocol
            loadedProtocol = null
            // The adapter is chosen by an exact bidder name match, and the first match in the list
            // wins. With no match or no adapters, the ad is left for the built-in fullscreen
            // activity.
            val adapter = dspAdapters?.firstOrNull { it.bidderName == response.bidderName }
            if (adapter != null) {
                logger.log2(Log.DEBUG, "Will pass the ad to ${response.bidderName}")
                val extra = response.extraData?.replace("\${AUCTION_PRICE}", response.price.toString())
                // Rendering is posted to the main thread. The adapter later reports the result
                // through dspDelegate, and only then is loadedProtocol set.
                mainHandler.post {
                    renderAdCreative(adapter, response, extra)
                }
            } else {
                // for the fullscreen activity
                val bidInfo = RTBBidInfo(
                    response.price,
                    response.bidderName.orEmpty(),
                    response.creativeId,
                    response.campaignId
                )
                // notify the delegate on the main thread
                mainHandler.post {
                    notifyAdReceived(this@RTBFullscreenAd, bidInfo)
                }
            }
        }

        private fun renderAdCreative(adapter: RTBDSPInterstitialProtocol, response: BidResponse, extra: String?) {
            adapter.renderCreative(
                response.markup,
                RTBBidderExtraInfo(response.forceCloseButton, extra)
            )
        }

        // MARK: - Private methods

        /**
         * Notifies the fullscreen ad object's listener about the loaded ad response [bidInfo].
         */
        private fun notifyAdReceived(fullscreenAd: RTBFullscreenAd, bidInfo: RTBBidInfo) {
            fullscreenAd.delegate?.fullscreenAdDidReceiveAd(fullscreenAd, bidInfo, fullscreenAd.networkName)
        }

        /**
         * Notifies the fullscreen ad delegate about the request failing with the given [errorMsg].
         */
        private fun notifyAdFailed(fullscreenAd: RTBFullscreenAd, errorMsg: String) {
            fullscreenAd.delegate?.fullscreenAdDidFailToReceiveAd(fullscreenAd, errorMsg, fullscreenAd.networkName)
        }
    }
}

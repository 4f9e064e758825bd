package com.melnoto.sdk.loader

import android.os.Handler
import android.os.Looper
import com.melnoto.sdk.RTBDSPSignalCollector
import com.melnoto.sdk.logging.Loggable
import com.melnoto.sdk.model.BidResponse
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.BidRequester

/**
 * Banner Ad loader. This class holds the logic around processing bidding requests by the SDK.
 *
 * @param delegate Delegate object, accepting all the callbacks from the loader.
 */
internal class AdLoader(val delegate: AdLoaderDelegate) {

    /**
     * Banner ad loader name.
     */
    val name = "Gravite"

    /**
     * Bidding request object responsible for request sending/receiving.
     */
    val requester: BidRequester = BidRequester()

    /**
     * Signal collector helper, collects signals from DSPs.
     */
    val signalCollector = RTBDSPSignalCollector()

    /**
     * Ad loader handler.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Bid response object holder.
     */
    var response: BidResponse? = null

    /**
     * DSPs list.
     */
    var bidders: List<RTBDSPBannerProtocol>? = null

    /**
     * Banner Ad loader callbacks delegate.
     */
    private val bannerDelegate = BannerDelegateImpl(loader = this)

    /**
     * Logger module.
     */
    val logger = Loggable { getLogTag() }

    /**
     * [AdLoader] initialised is required to assigned the class callback handler.
     */
    init {
        // The listener must be attached in init so no response can arrive before a callback
        // exists.
        val requestCallback = LoaderRequestListener(loader = this)
        requester.setListener(listener = requestCallback)
    }

    private companion object {
        private fun getLogTag() = "RTBAdLoader"
    }
}

/*
 * Handles the bid request outcome for an AdLoader by recording or clearing loader.response. It
 * then posts one of two things on the main looper: a delegate report under loader.name, or, when a
 * DSP adapter in loader.bidders claims the winning bid, a render call to that adapter.
 */
package com.melnoto.sdk.loader

import com.melnoto.sdk.logging.d
import com.melnoto.sdk.model.BidResponse
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.BidRequestCallback

internal class LoaderRequestListener(private val loader: AdLoader) : BidRequestCallback {
    /**
     * Negative response handler.
     *
     * @param errorMessage failure
     */
    override fun requestDidFail(errorMessage: String) {
        loader.logger.d("Failure: $errorMessage")
        // Cleared so that a response from an earlier success can't be paired with a later adapter
        // callback.
        loader.response = null
        loader.handler.post { reportFailure(loader, errorMessage) }
    }

    /**
     * Successful response handler.
     *
     * @param response bid response
     */
    override fun requestDidSuccess(response: BidResponse) {
        loader.logger.d("Ad request success!")
        loader.response = response
        // Matches by bidderName and takes the first match. If bidders is null or nothing matches,
        // the response is reported as loaded with no adapter.
        val bidder = loader.bidders?.find { it.bidderName == response.bidderName }
        if (bidder != null) {
            loader.logger.d("Will pass the ad to ${response.bidderName}")
            // Only the notification URL gets the price substituted; the creative goes to the
            // adapter unchanged, and a null URL stays null.
            val notificationUrl = response.notificationUrl?.replace("\${AUCTION_PRICE}", response.price.toString())
            loader.handler.post { renderResponse(bidder, response, notificationUrl) }
        } else {
            loader.handler.post { reportSuccess(loader, response) }
        }
    }

    private companion object {
        private fun reportFailure(loader: AdLoader, errorMessage: String) {
            loader.delegate.loaderDidFailToLoad(error = errorMessage, loaderName = loader.name)
        }

        private fun reportSuccess(loader: AdLoader, response: BidResponse) {
            loader.delegate.loaderDidLoad(response = response, loaderName = loader.name)
        }

        private fun renderResponse(bidder: RTBDSPBannerProtocol, response: BidResponse, notificationUrl: String?) {
            val extraInfo = RTBBidderExtraInfo(
                bidExtraInfo = response.extraInfo,
                notificationUrl = notificationUrl
            )
            bidder.renderCreative(creative = response.creative, extraInfo = extraInfo)
        }
    }
}

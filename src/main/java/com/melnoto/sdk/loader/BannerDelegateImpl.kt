/*
 * Relays DSP adapter events to the loader's delegate, logging each one and posting it to
 * loader.handler, which runs on the main looper, so delegate calls arrive on the UI thread. The
 * adapter's network name is passed on as the loader name or DSP name. A received ad is reported
 * only when the adapter has a view and the loader still holds a bid response.
 */
package com.melnoto.sdk.loader

import com.melnoto.sdk.logging.d
import com.melnoto.sdk.model.BidResponse
import com.melnoto.sdk.protocols.RTBDSPBannerDelegate
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol

internal class BannerDelegateImpl(private val loader: AdLoader) : RTBDSPBannerDelegate {
    override fun dspAdViewDidFailToReceiveAd(ad: RTBDSPBannerProtocol, errorMessage: String, networkName: String) {
        loader.logger.d("error: $errorMessage - for DSP adapter with name: $networkName")
        loader.handler.post { notifyLoadFailure(loader, errorMessage, networkName) }
    }

    override fun dspAdViewDidPauseForAd(ad: RTBDSPBannerProtocol, networkName: String) {
        loader.logger.d("for DSP adapter with name: $networkName")
        loader.handler.post { notifyPause(loader, networkName) }
    }

    override fun dspAdViewDidReceiveAd(ad: RTBDSPBannerProtocol, networkName: String) {
        val adView = ad.bannerView
        // Read now rather than inside the post, so the response reported is the one present when
        // the adapter called back, even if a later request failure clears loader.response.
        val response = loader.response
        if (adView != null && response != null) {
            loader.handler.post { notifyLoaded(loader, response, networkName) }
        } else {
            // Unlike the other paths, this failure goes to the delegate directly on the adapter's
            // calling thread, with a fixed message instead of one from the adapter.
            loader.logger.d("Failed to get the banner ad view from the DSP adapter with name: $networkName")
            loader.delegate.loaderDidFailToLoad(
                error = "Failed to get the ad view!",
                loaderName = networkName
            )
        }
    }

    override fun dspAdViewDidRecordClick(ad: RTBDSPBannerProtocol, networkName: String) {
        loader.logger.d("for DSP adapter with name: $networkName")
        loader.handler.post { notifyClick(loader, networkName) }
    }

    override fun dspAdViewDidResumeAfterAd(ad: RTBDSPBannerProtocol, networkName: String) {
        loader.logger.d("for DSP adapter with name: $networkName")
        loader.handler.post { notifyResume(loader, networkName) }
    }

    private companion object {
        private fun notifyLoadFailure(loader: AdLoader, error: String, name: String) {
            loader.delegate.loaderDidFailToLoad(
                error = error,
                loaderName = name
            )
        }

        private fun notifyClick(loader: AdLoader, name: String) {
            loader.delegate.dspDidRecordClick(dspName = name)
        }

        private fun notifyResume(loader: AdLoader, name: String) {
            loader.delegate.dspDidResumeAfterAd(dspName = name)
        }

        private fun notifyPause(loader: AdLoader, name: String) {
            loader.delegate.dspDidPauseForAd(dspName = name)
        }

        /**
         * Reports the captured bid response under the adapter's name, not under loader.name as
         * LoaderRequestListener does.
         */
        private fun notifyLoaded(loader: AdLoader, response: BidResponse, name: String) {
            loader.delegate.loaderDidLoad(
                response = response,
                loaderName = name
            )
        }
    }
}

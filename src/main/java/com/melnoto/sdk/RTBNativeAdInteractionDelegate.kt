package com.melnoto.sdk

/**
 * Native ad interaction callbacks listener
 */
interface RTBNativeAdInteractionDelegate {
    /**
     * Ad displayed on screen playing video and can't be interacted with
     */
    fun nativeAdDidPauseForAd(nativeAd: RTBNativeAd, adNetworkName: String)

    /**
     * Ad displaying finished and returned to it's parent application
     */
    fun nativeAdDidResumeAfterAd(nativeAd: RTBNativeAd, adNetworkName: String)

    /**
     * Ad clicked by the user, will navigate to a different place (eg. advertiser's landing page)
     */
    fun nativeAdDidRecordClick(nativeAd: RTBNativeAd, adNetworkName: String)
}

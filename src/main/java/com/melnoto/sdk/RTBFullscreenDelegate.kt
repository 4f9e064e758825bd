package com.melnoto.sdk

/**
 * Fullscreen ad callbacks delegate
 */
interface RTBFullscreenDelegate {
    /**
     * Ad displayed on screen playing and can't be interacted with
     */
    fun fullscreenAdDidPauseForAd(fullscreenAd: RTBFullscreenAd, adNetworkName: String)

    /**
     * Ad displaying finished and returned to it's parent application
     */
    fun fullscreenAdDidResumeAfterAd(fullscreenAd: RTBFullscreenAd, adNetworkName: String)

    /**
     * Ad loaded and ready to be shown
     *
     * @param fullscreenAd: RTBFullscreenAd
     * @param bidInfo: RTBBidInfo
     * @param adNetworkName: String
     */
    fun fullscreenAdDidReceiveAd(fullscreenAd: RTBFullscreenAd, bidInfo: RTBBidInfo, adNetworkName: String)

    /**
     * Ad could not load or load was incomplete
     *
     * @param fullscreenAd: RTBFullscreenAd
     * @param errorMsg: String
     * @param adNetworkName: String
     */
    fun fullscreenAdDidFailToReceiveAd(fullscreenAd: RTBFullscreenAd, errorMsg: String, adNetworkName: String)

    /**
     * Ad clicked by the user, will navigate to a different place (eg. advertiser landing page)
     *
     * @param fullscreenAd: RTBFullscreenAd
     * @param adNetworkName: String
     */
    fun fullscreenAdDidRecordClick(fullscreenAd: RTBFullscreenAd, adNetworkName: String)
}

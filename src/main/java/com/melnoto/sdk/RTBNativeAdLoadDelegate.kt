/*
 * Receives a loaded native ad with its bid, or an error.
 */
package com.melnoto.sdk

interface RTBNativeAdLoadDelegate {
    fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, sdkName: String)
    fun nativeAdDidFailToReceiveAd(error: String, sdkName: String)
}

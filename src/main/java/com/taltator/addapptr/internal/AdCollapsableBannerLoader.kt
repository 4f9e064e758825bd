/*
 * Throttles collapsible banners: loading is allowed only when options are set and more than
 * minDelayInSeconds have passed since the last didRequestCollapsibleBanner call.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.CollapsibleBannerOptions
import java.util.Date

/**
 * Allows setting up collapsable banners for placement
 */
class AdCollapsableBannerLoader(val options: CollapsibleBannerOptions?) {

    val position = options?.position

    private var lastRequestTimeStamp: Long = 0

    fun canLoadCollapsibleBanner(): Boolean {

        if (options == null) {
            return false
        }

        val currentTimeStamp = Date().time
        // Compares milliseconds; before any request the timestamp is zero, so the first check
        // passes for any realistic delay.
        return (currentTimeStamp - lastRequestTimeStamp) > options.minDelayInSeconds * 1000
    }

    fun didRequestCollapsibleBanner() {
        lastRequestTimeStamp = Date().time
    }


}

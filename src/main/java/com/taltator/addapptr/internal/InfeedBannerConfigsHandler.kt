/*
 * Strategy for matching in-feed banner ad configs to sizes: one check for a single config and one
 * filter over a request's config list.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.config.AbstractAdConfig
import com.taltator.addapptr.internal.config.AdConfig

internal interface InfeedBannerConfigsHandler {
    fun isConfigSupported(config: AdConfig, size: BannerSize?): Boolean
    fun filterRequestConfigs(configs: List<AbstractAdConfig>, request: BannerRequest): List<AbstractAdConfig>
}

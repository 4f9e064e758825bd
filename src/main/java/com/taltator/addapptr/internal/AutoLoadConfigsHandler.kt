/*
 * Decides which configs an auto-load banner can use: a config fits if it has no banner size,
 * matches the requested size, or is 320x53 for a 320x50 request; request filtering passes every
 * config through unchanged.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.config.AbstractAdConfig
import com.taltator.addapptr.internal.config.AdConfig

internal open class AutoLoadConfigsHandler : InfeedBannerConfigsHandler {
    override fun isConfigSupported(config: AdConfig, size: BannerSize?): Boolean {
        return config.bannerSize == null || config.bannerSize == size || (config.bannerSize == BannerSize.Banner320x53 && size == BannerSize.Banner320x50)
    }

    override fun filterRequestConfigs(configs: List<AbstractAdConfig>, request: BannerRequest): List<AbstractAdConfig> {
        return configs
    }
}

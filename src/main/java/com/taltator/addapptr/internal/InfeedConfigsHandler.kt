/*
 * Filters ad configs for an in-feed banner request by banner size. Plain configs are kept or
 * dropped whole. Combined configs are rebuilt with their priority and only the matching
 * sub-configs, and are left out if none remain. When the request lists no sizes, any config that
 * declares a size passes. Otherwise its size must be listed, and 320x53 is also accepted when
 * 320x50 is requested.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.config.AbstractAdConfig
import com.taltator.addapptr.internal.config.AdConfig

internal class InfeedConfigsHandler : InfeedBannerConfigsHandler {

    /**
     * Ignores size: any config that declares a banner size is accepted.
     */
    override fun isConfigSupported(config: AdConfig, size: BannerSize?): Boolean {
        return config.bannerSize != null
    }

    /**
     * Input order is kept; configs that are neither combined nor AdConfig are dropped.
     */
    override fun filterRequestConfigs(configs: List<AbstractAdConfig>, request: BannerRequest): List<AbstractAdConfig> {
        val result = mutableListOf<AbstractAdConfig>()
        val bannerSizes = request.bannerSizes
        if (bannerSizes == null) {
            for (config in configs) {
                if (config is CombinedRtaAdConfig) {
                    val cmbConfig = CombinedRtaAdConfig(config.priority)
                    for (cmbAdConfig in config.adConfigs) {
                        if (cmbAdConfig.bannerSize != null) {
                            cmbConfig.addConfig(cmbAdConfig)
                        }
                    }
                    if (cmbConfig.adConfigs.isNotEmpty()) result.add(cmbConfig)
                } else if (config is AdConfig) {
                    if (config.bannerSize != null) {
                        result.add(config)
                    }
                }
            }
        } else {
            for (config in configs) {
                if (config is CombinedRtaAdConfig) {
                    val cmbConfig = CombinedRtaAdConfig(config.priority)
                    for (cmbAdConfig in config.adConfigs) {
                        // Example: request sizes [Banner320x50] keep a Banner320x53 sub-config
                        // through the second clause.
                        if (bannerSizes.contains(cmbAdConfig.bannerSize) ||
                                (cmbAdConfig.bannerSize == BannerSize.Banner320x53 && bannerSizes.contains(BannerSize.Banner320x50))) {
                            cmbConfig.addConfig(cmbAdConfig)
                        }
                    }
                    if (cmbConfig.adConfigs.isNotEmpty()) result.add(cmbConfig)
                } else if (config is AdConfig) {
                    if (bannerSizes.contains(config.bannerSize) ||
                            (config.bannerSize == BannerSize.Banner320x53 && bannerSizes.contains(BannerSize.Banner320x50))) {
                        result.add(config)
                    }
                }
            }
        }
        return result
    }
}

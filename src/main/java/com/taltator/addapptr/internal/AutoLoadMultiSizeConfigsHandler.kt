/*
 * Config handling for multi-size auto-load banners: only configs that declare a banner size are
 * usable, whatever size the request asks for.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.config.AbstractAdConfig
import com.taltator.addapptr.internal.config.AdConfig

internal class AutoLoadMultiSizeConfigsHandler : AutoLoadConfigsHandler() {
    override fun isConfigSupported(config: AdConfig, size: BannerSize?): Boolean {
        return config.bannerSize != null
    }

    override fun filterRequestConfigs(configs: List<AbstractAdConfig>, request: BannerRequest): List<AbstractAdConfig> {
        // Builds a new list: combined configs are rebuilt with the same priority, keeping only
        // sized children, and are dropped if none remain; plain configs without a size are
        // dropped, as is any other config type.
        return mutableListOf<AbstractAdConfig>().apply {
            configs.forEach {
                if (it is CombinedRtaAdConfig) {
                    val combinedConfig = CombinedRtaAdConfig(it.priority)
                    it.adConfigs.forEach { childConfig ->
                        if (childConfig.bannerSize != null) {
                            combinedConfig.addConfig(childConfig)
                        }
                    }
                    if (combinedConfig.adConfigs.isNotEmpty()) {
                        add(combinedConfig)
                    }
                } else if (it is AdConfig) {
                    if (it.bannerSize != null) {
                        add(it)
                    }
                }
            }
        }
    }
}

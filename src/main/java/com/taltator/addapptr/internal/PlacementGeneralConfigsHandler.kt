/*
 * Routes ad configs to a placement by handing each config that fits to placement.addConfig. A
 * config first has to match the placement's ad type. Banner placements then also need a matching
 * size, checked according to their concrete class. Finally the config's placement name decides: a
 * named config must equal the placement's reporting name, and an unnamed one is taken only by
 * placements that accept general rules.
 */
package com.taltator.addapptr.internal

import android.util.Log
import com.taltator.addapptr.AdType
import com.taltator.addapptr.internal.config.AdConfig
import com.taltator.addapptr.internal.module.Logger

object PlacementGeneralConfigsHandler {

  fun filterAdConfigs(placement: PlacementImplementation, configs: ArrayList<AdConfig>) {
    // Each config is checked on its own, and return@forEach skips only the current config when its
    // size differs from the placement's ad type.
    configs.forEach { config ->
      if (placement.adType != config.size) {
        return@forEach
      }
      // Ad types not listed here leave the config unused.
      when (placement.adType) {
        AdType.BANNER -> filterWithBannerAdConfig(placement, config)
        AdType.FULLSCREEN, AdType.REWARDED, AdType.NATIVE -> matchPlacementWithConfig(
          placement,
          config
        )
        else -> {}
      }
    }
  }

  private fun filterWithBannerAdConfig(
    placement: PlacementImplementation,
    config: AdConfig
  ) {
    // Sticky banners check the config's supported sizes directly, while infeed banners ask their
    // request config handler; any other placement class gets no config.
    when (placement) {
      is ClassicBannerPlacementAbstract -> filterStickyBannerPlacement(config, placement)
      is InfeedBannerPlacementImplementation -> filterInfeedBannerPlacement(config, placement)
      else -> if (Logger.isLoggable(Log.ERROR)) {
        Logger.log(Log.ERROR, Logger.formatMessage(this, "Invalid placement type $placement"))
      }
    }
  }

  private fun filterInfeedBannerPlacement(
    config: AdConfig,
    placement: InfeedBannerPlacementImplementation
  ) {
    if (placement.requestConfigHandler.isConfigSupported(config, placement.size)) {
      matchPlacementWithConfig(placement, config)
    } else if (Logger.isLoggable(Log.VERBOSE)) {
      Logger.log(
        Log.VERBOSE,
        Logger.formatMessage(this, "No matching sizes for config: $config and placement: $placement")
      )
    }
  }

  private fun filterStickyBannerPlacement(
    config: AdConfig,
    placement: ClassicBannerPlacementAbstract
  ) {
    if (config.supportedPlacementSizes.contains(placement.size)) {
      matchPlacementWithConfig(placement, config)
    } else if (Logger.isLoggable(Log.VERBOSE)) {
      Logger.log(
        Log.VERBOSE,
        Logger.formatMessage(this, "No matching sizes for config: $config and placement: $placement")
      )
    }
  }

  private fun matchPlacementWithConfig(
    placement: PlacementImplementation,
    config: AdConfig,
  ) {
    // A null or empty name marks a general config, which only placements accepting general rules
    // take; a named config is added only on an exact match with the reporting name and is
    // otherwise dropped without logging.
    val placementName = config.placementName
    if (placementName.isNullOrEmpty()) {
      if (placement.isAcceptsGeneralRules) {
        if (Logger.isLoggable(Log.VERBOSE)) {
          Logger.log(
            Log.VERBOSE,
            Logger.formatMessage(this, "(acceptsGeneralRules) Add config: $config - placement: $placement")
          )
        }
        placement.addConfig(config)
      } else if (Logger.isLoggable(Log.VERBOSE)) {
        Logger.log(
          Log.VERBOSE,
          Logger.formatMessage(this, "Ignoring config: $config for placement: $placement")
        )
      }
    } else if (placementName == placement.reportingName) {
      if (Logger.isLoggable(Log.VERBOSE)) {
        Logger.log(
          Log.VERBOSE,
          Logger.formatMessage(this, "Add config: $config - placement: $placement")
        )
      }
      placement.addConfig(config)
    }
  }
}

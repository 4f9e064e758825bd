/*
 * Picks one placement config from a list at random, weighted by each config's integer share. Null
 * and empty lists yield null, a single config is returned directly, and a share total of zero or
 * less falls back to a uniform random pick.
 */
package com.taltator.addapptr.internal

import android.util.Log
import com.taltator.addapptr.internal.config.PlacementConfig
import com.taltator.addapptr.internal.module.Logger

object PlacementConfigPicker {

  /**
   * Select random [PlacementConfig] among all provided ones, weighted by their share.
   */
  fun selectPlacementConfig(
    configs: List<PlacementConfig>?,
    placementName: String,
  ): PlacementConfig? {
    configs ?: return null
    if (configs.isEmpty()) {
      return null
    }
    if (configs.size == 1) {
      return configs[0]
    }

    val shareSum = configs.fold(0) { acc, placementConfig -> acc + placementConfig.share }
    if (shareSum <= 0) {
      if (Logger.isLoggable(Log.ERROR)) {
        Logger.log(
          Log.ERROR,
          Logger.formatMessage(
            this,
            "Total share is zero, will ignore share values and select a random config for placement:" +
              "$placementName."
          )
        )
      }
      return configs.random()
    }

    val currentShare = Math.random()
    val normalizationCoefficient = (1.0f / shareSum).toDouble()
    var minRange = 0.0
    configs.forEach {
      minRange += it.share.toDouble()
      // Dividing by 1/shareSum scales the random value from [0,1) to [0,shareSum), and the first
      // config whose running share total reaches it wins; e.g. shares 1 and 3 with random 0.5 give
      // 2.0, so the first (total 1) is skipped and the second (total 4) is picked.
      if (currentShare / normalizationCoefficient <= minRange) {
        return it
      }
    }
    // Reached only when no running total catches up with the scaled value.
    if (Logger.isLoggable(Log.ERROR)) {
      Logger.log(
        Log.ERROR,
        Logger.formatMessage(this, "Failed to select config from list: $configs for placement:$placementName")
      )
    }
    return null
  }
}

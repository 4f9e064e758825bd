/*
 * Chooses one ad config for a placement by scoring each candidate against PlacementStats. Setting
 * configurations clears pickedConfig; pickAdConfig stores its result in pickedConfig, while
 * canPickConfig runs the same selection without storing anything. Configs whose network is not
 * enabled are skipped, and removeConfig drops a config from the shared list so later picks ignore
 * it.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.internal.config.AbstractAdConfig
import com.taltator.addapptr.internal.config.AdConfig

internal class AdConfigPicker {

    var configurations: ArrayList<AbstractAdConfig>? = null
        set(value) {
            field = value
            // A new list invalidates the earlier pick, which may no longer be part of it.
            pickedConfig = null
        }
    var pickedConfig: AbstractAdConfig? = null
        private set

    fun pickAdConfig(stats: PlacementStats): AbstractAdConfig? {
        return configurations?.let {
            pickedConfig = pickAd(it, stats)
            pickedConfig
        }
    }

    fun canPickConfig(stats: PlacementStats): Boolean {
        return configurations?.let { pickAd(it, stats) != null } ?: false
    }

    fun removeConfig(config: AbstractAdConfig?) {
        config?.let { configurations?.remove(config) }
    }

    /**
     * Single pass keeping the best so far: a lower priority number wins outright; at equal
     * priority a higher score wins; remaining ties go to the higher raw percentage, then the
     * better network response ratio, then the earlier lastTryTimestamp.
     */
    private fun pickAd(configList: ArrayList<AbstractAdConfig>, stats: PlacementStats): AbstractAdConfig? {
        // High enough that the first eligible config with a normal priority wins on the priority
        // rule alone.
        var bestPriority = 999999
        var bestPercents = 0
        var currentPercent: Float
        var bestPercent = 0f
        var bestLastTryTimestamp = 0L
        var currentNetworkRatio = 100
        var bestNetworkRatio = 100
        var bestAdConfig: AbstractAdConfig? = null
        configList.forEach { currentAd ->
            if (currentAd is AdConfig) {
                if (!SupportedNetworks.isNetworkEnabled(currentAd.network)) {
                    return@forEach
                }
            }
            // Score is target share over delivered share, for example 1000 total impressions,
            // percentage 30 and 200 impressions for this config give 300 / 200 = 1.5, so
            // under-served configs score above 1. A config with no impressions is counted as 0.8,
            // which raises its score, and before any impressions at all the score is percentage /
            // 50.
            currentPercent = when {
                currentAd.percentage == 0 -> 0f
                stats.totalImpressionsCount == 0 -> currentAd.percentage.toFloat() / 50
                else -> {
                    val impressionsCount = stats.getImpressionsCount(currentAd).takeUnless { it == 0f } ?: 0.8f
                    (stats.totalImpressionsCount * currentAd.percentage / 100f) / impressionsCount
                }
            }
            var isBetter = currentAd.priority < bestPriority
            if (currentPercent > bestPercent && currentAd.priority <= bestPriority) {
                isBetter = true
            }
            if (currentAd.priority == bestPriority && currentPercent == bestPercent && currentAd.percentage > bestPercents) {
                isBetter = true
            }
            if (currentAd.priority == bestPriority && currentPercent == bestPercent && currentAd.percentage == bestPercents) {
                // Response ratio in whole percent via integer division, for example 7 responses to
                // 20 requests gives 35; missing stats or zero requests count as 100.
                val networkStats = stats.totalNetworksStatistics[currentAd] as? AdNetworkStatistics
                val bestNetworkStats = bestAdConfig?.let { stats.totalNetworksStatistics[bestAdConfig] as? AdNetworkStatistics }
                val networkNumberOfRequests = networkStats?.numRequests ?: 0
                currentNetworkRatio = if (networkStats == null || networkNumberOfRequests <= 0) {
                    100
                } else {
                    100 * networkStats.numResponses / networkNumberOfRequests
                }
                val bestNetworkNumberOfRequests = bestNetworkStats?.numRequests ?: 0
                bestNetworkRatio = if (bestNetworkStats == null || bestNetworkNumberOfRequests <= 0) {
                    100
                } else {
                    100 * bestNetworkStats.numResponses / bestNetworkNumberOfRequests
                }
                if (currentNetworkRatio > bestNetworkRatio) {
                    isBetter = true
                }
            }
            // if it's the same as the best one (so far),
            // but its lastTryTimestamp is less than bestPublisher.lastTryTimestamp
            // we pick the other one (the one with lower lastTryTimestamp is better)
            if (currentAd.priority == bestPriority &&
                currentPercent == bestPercent &&
                currentAd.percentage == bestPercents &&
                currentNetworkRatio == bestNetworkRatio &&
                currentAd.lastTryTimestamp < bestLastTryTimestamp) {
                isBetter = true
            }
            if (isBetter) {
                bestAdConfig = currentAd
                bestPercent = currentPercent
                bestPercents = currentAd.percentage
                bestPriority = currentAd.priority
                bestLastTryTimestamp = currentAd.lastTryTimestamp
            }
        }
        return bestAdConfig
    }

}

/*
 * Builds the targeting information passed to a network ad. Without global info this is just the
 * specific information. With global info, keywords, content URL and multi-content URLs are
 * combined with global values. Subclasses can override getSpecificTargetingInformation to choose
 * information per network, while the base class returns the placement's value for every network.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.module.GlobalTargetingInformation
import com.taltator.addapptr.internal.module.TargetingInformation

open class PlacementTargetingInformationManager(
  private val placementTargetingInformation: TargetingInformation?
) {
  open fun getSpecificTargetingInformation(network: AdNetwork): TargetingInformation? {
    return placementTargetingInformation
  }

  fun extractTargetingInfo(
    networkAd: Ad,
    withGlobalInfo: Boolean
  ): TargetingInformation? {
    // Select placementTargetingInformation or networkAd.network targeting info
    val specificTargetingInformation = getSpecificTargetingInformation(networkAd.config.network!!)
    // The ad's config must carry a network, as it is dereferenced with !! above; without global
    // info the specific information is returned unchanged, possibly null.
    if (!withGlobalInfo) {
      return specificTargetingInformation
    }
    // Concatenate placementTargetingInformation and/or networkAd.network with global targeting info
    val mergedKeywordTargetingMap: Map<String, List<String>>? =
      if (AdController.networkWhitelistForTargeting.isNotEmpty() &&
        !AdController.networkWhitelistForTargeting.contains(networkAd.config.network)
      ) {
        // Keywords are only passed to whitelisted networks
        null
      } else {
        // Specific keywords are used when non-empty, otherwise the global local keywords,
        // otherwise null.
        val networkKeywordTargetingMap =
          specificTargetingInformation?.getKeywordTargetingMap()?.takeIf { it.isNotEmpty() }
            ?: GlobalTargetingInformation.getKeywordTargetingMap()?.takeIf { it.isNotEmpty() }
        val globalMap = GlobalTargetingInformation.getKeywordTargetingFromServer()
        // When both maps have entries they are merged by key with values concatenated, specific
        // keywords first; e.g. {a:[x]} and server {a:[y], b:[z]} give {a:[x,y], b:[z]}.
        if (globalMap.isNullOrEmpty()) {
          networkKeywordTargetingMap
        } else if (networkKeywordTargetingMap.isNullOrEmpty()) {
          globalMap
        } else {
          (networkKeywordTargetingMap.keys + globalMap.keys).associateWith { key ->
            networkKeywordTargetingMap[key].orEmpty() + globalMap[key].orEmpty()
          }
        }
      }
    // Each URL takes the specific value when non-null, else the global one.
    val contentUrl = specificTargetingInformation?.contentTargetingUrl
      ?: GlobalTargetingInformation.contentTargetingUrl
    val multiContentUrls = specificTargetingInformation?.multiContentTargetingUrls
      ?: GlobalTargetingInformation.multiContentTargetingUrls
    // Null is returned instead of an empty object when nothing was found.
    return if (mergedKeywordTargetingMap == null && contentUrl == null && multiContentUrls == null) {
        null
      } else {
        TargetingInformation(
          mergedKeywordTargetingMap, contentUrl, multiContentUrls
        )
      }
  }
}

/*
 * Native ad request settings: only the base placement and bundle IDs.
 */
package com.melnoto.sdk

class RTBNativeAdRequestConfiguration constructor(placementId: Int, bundleId: String) :
    RTBAbstractRequestConfiguration(placementId, bundleId)

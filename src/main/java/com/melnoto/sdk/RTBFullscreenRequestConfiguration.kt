package com.melnoto.sdk

/**
 * Fullscreen ad network request configuration
 *
 * Configuration of paramaters needed when loading an ad via RTBFullscreenAd
 */
class RTBFullscreenRequestConfiguration(
    placementId: Int,
    bundleId: String,
    val forceCloseButtonForMraid: Boolean
) : RTBAbstractRequestConfiguration(placementId, bundleId)

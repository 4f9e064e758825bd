/*
 * Combines display and no-ad callbacks with one that delivers a BannerPlacementLayout.
 */
package com.taltator.addapptr

interface AutoLoadMultiSizeBannerPlacementListener : AdDisplayListener, NoAdListener {
    fun onHaveAdWithBannerView(placement: Placement, bannerPlacementLayout: BannerPlacementLayout)
}

/*
 * Multi-size auto-load banner placement that hands each loaded banner view to its listener instead
 * of displaying it itself. Setting listener also installs it as the display and no-ad listener,
 * and getDebugInfo reports the shared banner cache state.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.AutoLoadMultiSizeBannerPlacement
import com.taltator.addapptr.AutoLoadMultiSizeBannerPlacementListener
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.Placement
import com.taltator.addapptr.internal.module.debugscreen.PlacementDebugInfo

class AutoLoadMultiSizeBannerPlacementImplementation(name: String) : AutoLoadBanner(name, BannerSize.MultipleSizes), AutoLoadMultiSizeBannerPlacement {

    override fun notifyListenerWithSuccessfulLoad(placement: Placement, adView: BannerPlacementLayout) {
        // Because presentAd adds nothing to any layout, this callback is the only way the loaded
        // view reaches the app.
        listener?.onHaveAdWithBannerView(this@AutoLoadMultiSizeBannerPlacementImplementation, adView)
    }

    override val name: String
        get() = placementName

    override var listener: AutoLoadMultiSizeBannerPlacementListener? = null
        set(value) {
            displayListener = value
            noAdListener = value
            field = value
        }

    override fun getDebugInfo(): PlacementDebugInfo {
        return PlacementDebugInfo(
            name,
            "AutoLoadMultiSizeBannerPlacement",
            autoReloadIntervals = autoReloadIntervals / 1000,
            autoReloadInitialDelay = bannerCache?.bannerPlacement?.initialDelay ?: 0,
            remainingInitialDelay = bannerCache?.bannerPlacement?.remainingTimeBeforeStartLoading ?: 0,
            loadedNetwork = bannerCache?.bannerPlacement?.loadedAdNames ?: "",
            isAutoReload = bannerCache?.bannerPlacement?.isAdQualityActive ?: false,
            isProviderLoading = bannerCache?.bannerPlacement?.provider?.isLoading ?: false
        )
    }

    /**
     * Left empty, since the view is delivered through onHaveAdWithBannerView instead.
     */
    override fun presentAd(bannerView: BannerPlacementLayout) {

    }
}

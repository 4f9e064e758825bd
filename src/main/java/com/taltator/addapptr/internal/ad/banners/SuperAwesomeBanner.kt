/*
 * Loads a SuperAwesome banner for a placement id that the helper extracts from the ad id.
 * loadInternal creates the banner with an event handler and selects the production configuration.
 * It then applies optional banner settings from the global network options and starts the load.
 * The handler plays the banner on load and turns empty or failed responses into load failures. It
 * forwards clicks as pause and click notifications.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.view.View
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.SuperAwesomeHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.taltator.addapptr.internal.module.AdNetworkConfigurationsHelper
import tv.superawesome.lib.sabumperpage.SABumperPage
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface

internal class SuperAwesomeBanner : BannerAd() {
    override val bannerView: View?
        get() = saBanner

    private var saBanner: SABannerAd? = null

    override fun loadInternal(activity: Activity, adId: String, size: BannerSize, position: CollapsibleBannerOptions.CollapsiblePosition?, waterfallId: String): Boolean {
        val placementId = when (val result = SuperAwesomeHelper.initAndExtractPlacementId(activity, adId)) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                return false
            }
            is ActionResult.Success -> result.value
        }

        // The listener is set before load, so the adLoaded event that triggers play reaches the
        // handler.
        saBanner = SABannerAd(activity).apply {
            setListener(createSAInterface())
        }
        
        saBanner?.setConfigurationProduction()
        val networkOptions = AdNetworkConfigurationsHelper.adNetworkOptions
        val superAwesomeOptions = networkOptions?.superAwesomeOptions
        // Each option is applied only when it is non-null; a missing options object or field
        // leaves that banner setting untouched.
        superAwesomeOptions?.bannerOptions?.parentalGateEnabled?.let { saBanner?.setParentalGate(it) }
        superAwesomeOptions?.bannerOptions?.bumperPageEnabled?.let { saBanner?.setBumperPage(it) }
        // The bumper-page name and logo overrides are calls on the SABumperPage class, not on this
        // banner instance.
        superAwesomeOptions?.bannerOptions?.bumperPageCustomAppName?.let { SABumperPage.overrideName(it) }
        superAwesomeOptions?.bannerOptions?.bumperPageLogo?.let { SABumperPage.overrideLogo(it) }
        // true selects a transparent background and false a gray one; null changes nothing.
        superAwesomeOptions?.bannerOptions?.isBackgroundTransparent?.let { if (it) saBanner?.setColorTransparent() else saBanner?.setColorGray() }
        saBanner?.load(placementId)
        return true
    }

    override fun unloadInternal() {
        // Removing the listener before dropping the reference stops later events from reaching
        // this object's notifications.
        saBanner?.setListener(null)
        saBanner = null
    }

    private fun createSAInterface(): SAInterface {
        return SAInterface { _, event ->
            when (event) {
                SAEvent.adLoaded -> {
                    // Playback uses the base class's activity and starts before the load
                    // notification is sent.
                    saBanner?.play(activity)
                    notifyListenerThatAdWasLoaded()
                }
                // A plain failure passes a null message, whereas an empty response passes a fixed
                // text.
                SAEvent.adFailedToLoad -> notifyListenerThatAdFailedToLoad(null)
                SAEvent.adEmpty -> notifyListenerThatAdFailedToLoad("Ad Empty response.")
                SAEvent.adClicked -> {
                    notifyListenerPauseForAd()
                    notifyListenerThatAdWasClicked()
                }
                else -> { /* nothing for banners */ }
            }
        }
    }
}

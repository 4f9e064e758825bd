/*
 * Loads an ironSource demand-only banner for an instance id that the helper extracts from the ad
 * id. A set shared by every instance of this class rejects a load whose instance id is already
 * held by another banner. loadInternal resolves the id, maps the requested size, creates the
 * layout, attaches a listener and starts the load. The listener forwards load, failure and click
 * events to the base class notifications. unloadInternal destroys the banner by instance id and
 * frees that id for the next load.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.IronSourceHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class IronSourceBanner : BannerAd() {
    private companion object {
        /**
         * Shared across all IronSourceBanner objects; an id is added when a load starts and
         * removed only in unloadInternal.
         */
        val usedInstanceIds = mutableSetOf<String>()
    }

    override var bannerView: ISDemandOnlyBannerLayout? = null

    /**
     * Kept so unloadInternal can destroy and release the same instance id that the load used.
     */
    private var instanceId: String? = null

    override fun loadInternal(activity: Activity, adId: String, size: BannerSize, position: CollapsibleBannerOptions.CollapsiblePosition?, waterfallId: String): Boolean {
        val instanceIdResult = IronSourceHelper.initAndExtractInstanceId(activity, adId)

        // An Error from the helper ends the load before any view is created, so nothing is added
        // to usedInstanceIds.
        val instanceId: String = when (instanceIdResult) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(instanceIdResult.message)
                return false
            }
            is ActionResult.Success -> instanceIdResult.value
        }

        // A second banner asking for an id already in the set fails at once and leaves the first
        // banner's registration untouched.
        if (usedInstanceIds.contains(instanceId)) {
            notifyListenerThatAdFailedToLoad("ironSource banner ad already in use for instanceId: $instanceId")
            return false
        }
        // Both 320-wide sizes share ISBannerSize.BANNER; any other size fails the load after init
        // but before the id is claimed.
        val bannerSize = when (size) {
            BannerSize.Banner320x53, BannerSize.Banner320x50 -> ISBannerSize.BANNER
            BannerSize.Banner300x250 -> ISBannerSize.RECTANGLE
            else -> {
                notifyListenerThatAdFailedToLoad("unsupported size")
                return false
            }
        }

        IronSource.setUserId(null)
        this.bannerView = IronSource.createBannerForDemandOnly(activity, bannerSize)
        bannerView?.bannerDemandOnlyListener = createListener()
        // The id is stored and claimed before the load call, so a failed load still holds it until
        // unloadInternal runs.
        this.instanceId = instanceId
        usedInstanceIds.add(instanceId)
        IronSource.loadISDemandOnlyBanner(activity, this.bannerView, instanceId)
        return true
    }

    private fun createListener(): ISDemandOnlyBannerListener {
        return object : ISDemandOnlyBannerListener {
            override fun onBannerAdShown(instanceId: String?) {}

            override fun onBannerAdClicked(instanceId: String?) {
                notifyListenerThatAdWasClicked()
                // The pause notification comes after the click notification here; the other
                // banners in this package send them in the reverse order.
                notifyListenerPauseForAd()
            }

            override fun onBannerAdLoaded(instanceId: String?) {
                notifyListenerThatAdWasLoaded()
            }

            override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                notifyListenerThatAdFailedToLoad(error?.errorMessage)
            }

            override fun onBannerAdLeftApplication(instanceId: String?) {}
        }
    }

    override fun unloadInternal() {
        instanceId?.let {
            IronSource.destroyISDemandOnlyBanner(it)
            usedInstanceIds.remove(it)
        }
        // Cleared even when it was already null, so a repeated unload neither destroys nor removes
        // anything.
        instanceId = null
    }
}

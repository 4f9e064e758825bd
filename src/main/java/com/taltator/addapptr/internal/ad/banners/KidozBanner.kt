/*
 * Loads a Kidoz banner view, accepting only a multiple-sizes configuration. That view fills the
 * parent width and wraps its height through customSize. After the helper initialises the network,
 * a view is created with a callback, laid out without being shown and loaded. The callback shows
 * the view and wires its click handling only once the load succeeds. Unloading destroys the view
 * and drops the reference, so bannerView reports null.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.KidozHelper
import com.taltator.addapptr.internal.module.ActionResult
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.ad.networkhelpers.GoogleBannerHelper
import com.kidoz.sdk.api.ads.banner.BannerAdCallback
import com.kidoz.sdk.api.ads.banner.KidozBannerView
import com.kidoz.sdk.api.general.KidozError

internal class KidozBanner : BannerAd() {
    private var kidozBanner: KidozBannerView? = null
    /**
     * Set only on the successful init path; it stays null when the size check or initialisation
     * fails.
     */
    override var customSize: CustomSize? = null
        private set

    override val bannerView: View?
        get() = kidozBanner

    override fun loadInternal(activity: Activity, adId: String, size: BannerSize, position: CollapsibleBannerOptions.CollapsiblePosition?, waterfallId: String): Boolean {
        // Any fixed size is rejected with a warning log and a false result; only
        // BannerSize.MultipleSizes continues.
        if (size != BannerSize.MultipleSizes) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.log(Log.WARN, Logger.formatMessage(GoogleBannerHelper::class.java, "Kidoz supports only config with multi-size banners. Check your network key configuration."))
            }
            return false
        }
        // Any result that is not an Error counts as success, so the Success value itself is never
        // read.
        return when (val result = KidozHelper.initialize(activity, adId)) {
            is ActionResult.Error -> {
                notifyListenerThatAdFailedToLoad(result.message)
                false
            }
            else -> {
                // Width MATCH_PARENT with height WRAP_CONTENT lets the view span its container and
                // take the height the loaded ad gives it.
                customSize = CustomSize(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true)
                kidozBanner = KidozBannerView(activity).apply {
                    this.setKidozBannerListener(createBannerAdCallback())
                }
                kidozBanner?.setLayoutWithoutShowing()
                kidozBanner?.load()
                true
            }
        }
    }

    override fun unloadInternal() {
        kidozBanner?.destroy()
        kidozBanner = null
    }

    private fun createBannerAdCallback(): BannerAdCallback {
        return object : BannerAdCallback() {

            override fun onAdLoaded() {
                // The view becomes visible and clickable only after a successful load, so no click
                // is reported for an unloaded banner.
                kidozBanner?.show()
                kidozBanner?.setOnClickListener {
                    // The pause notification is sent before the click notification.
                    notifyListenerPauseForAd()
                    notifyListenerThatAdWasClicked()
                }
                notifyListenerThatAdWasLoaded()
            }

            override fun onAdFailedToLoad(error: KidozError?) {
                notifyListenerThatAdFailedToLoad(error?.message)
            }

            override fun onAdShown() {}
            override fun onAdImpression() {}
            override fun onAdFailedToShow(error: KidozError?) {}
            override fun onAdClosed() {}
        }
    }
}

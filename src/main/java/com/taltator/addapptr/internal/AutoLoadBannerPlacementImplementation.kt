/*
 * Auto-loading banner placement that shows ads inside a fixed-size frame it owns. The frame
 * returned by getPlacementView is what the app puts in its layout; presentAd replaces the previous
 * banner, destroying it, and inserts the new one with the current gravity. setListener registers
 * one object for the display, have-ad and no-ad callbacks, and getDebugInfo reports the state of
 * the shared banner cache.
 */
package com.taltator.addapptr.internal

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.get

import com.taltator.addapptr.AutoLoadBannerPlacement
import com.taltator.addapptr.AutoLoadBannerPlacementListener
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.FixedSizeFrameLayout
import com.taltator.addapptr.HaveAdListener
import com.taltator.addapptr.Placement
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.debugscreen.PlacementDebugInfo

class AutoLoadBannerPlacementImplementation(name: String, placementSize: BannerSize, private val applicationContext: Context) : AutoLoadBanner(name, placementSize), AutoLoadBannerPlacement {

    private val bannerFrame = FixedSizeFrameLayout(applicationContext, placementSize.width, placementSize.height, false)
    private var haveAdListener: HaveAdListener? = null
    private var loadedBanner: BannerPlacementLayout? = null
    /**
     * Kept so that banners added later by presentAd get the gravity chosen before they arrived.
     */
    private var gravity = Gravity.CENTER

    override fun getListener(): AutoLoadBannerPlacementListener? {
        return displayListener as? AutoLoadBannerPlacementListener
    }

    override fun setListener(listener: AutoLoadBannerPlacementListener?) {
        Logger.verbose(this, "Setting listener $listener for sticky banner placement $name.")
        this.displayListener = listener
        this.haveAdListener = listener
        this.noAdListener = listener
    }

    override fun getPlacementView(): View {
        return bannerFrame
    }

    override fun setContentGravity(gravity: Int) {
        Logger.verbose(this, "Setting gravity $gravity for placement $name")
        this.gravity = gravity
        try {
            // Only the first child is updated, since presentAd leaves the banner as the frame's
            // sole child.
            if (bannerFrame.childCount > 0) {
                val adView = bannerFrame[0]
                val layoutParams = adView.layoutParams as? FrameLayout.LayoutParams
                if (layoutParams != null) {
                    layoutParams.gravity = gravity
                    adView.layoutParams = layoutParams
                }
            }
        } catch (t: Throwable) {
            Logger.error(this, "Exception when trying to change gravity for placement $name", t)
        }
    }

    override fun setDefaultImage(bitmap: Bitmap?) {
        val image = ImageView(applicationContext)
        image.setImageBitmap(bitmap)
        // A default image is added only to an empty frame, so it never covers a loaded banner; the
        // next presentAd clears it.
        if (bannerFrame.childCount == 0) {
            bannerFrame.addView(image)
        }
    }

    override fun setDefaultImage(resourceID: Int) {
        val image = ImageView(applicationContext)
        image.setImageResource(resourceID)
        if (bannerFrame.childCount == 0) {
            bannerFrame.addView(image)
        }
    }

    /**
     * Becomes true with the first presentAd, and nothing in this class sets it back to null.
     */
    override fun hasAd(): Boolean {
        return loadedBanner != null
    }

    /**
     * Only the have-ad listener is told here; putting the view on screen is done by presentAd.
     */
    override fun notifyListenerWithSuccessfulLoad(placement: Placement, adView: BannerPlacementLayout) {
        haveAdListener?.onHaveAd(this)
    }

    override fun presentAd(bannerView: BannerPlacementLayout) {
        // Old views are removed before the old banner is destroyed, so the frame never holds a
        // destroyed view.
        bannerFrame.removeAllViews()
        loadedBanner?.destroy()
        loadedBanner = bannerView
        val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity)
        bannerFrame.addView(bannerView, params)
    }

    override fun getDebugInfo(): PlacementDebugInfo {
        return PlacementDebugInfo(
            name,
            "AutoLoadBannerPlacement",
            autoReloadIntervals = autoReloadIntervals / 1000,
            autoReloadInitialDelay = bannerCache?.bannerPlacement?.initialDelay ?: 0,
            remainingInitialDelay = bannerCache?.bannerPlacement?.remainingTimeBeforeStartLoading ?: 0,
            loadedNetwork = bannerCache?.bannerPlacement?.loadedAdNames ?: "",
            isAutoReload = bannerCache?.bannerPlacement?.isAdQualityActive ?: false,
            isProviderLoading = bannerCache?.bannerPlacement?.provider?.isLoading ?: false
        )
    }
}

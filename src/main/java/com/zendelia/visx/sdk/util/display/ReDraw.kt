package com.zendelia.visx.sdk.util.display

import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler
import com.zendelia.visx.sdk.adview.webview.VisxAdView

object ReDraw {
    /**
     * this function schedules redrawing view on the next ui loop
     *
     * @param manager - the manager
     */
    fun scheduleRedraw(
        manager: VisxAdSDKManager,
        invalidateView: Boolean,
        reattachUnderstitialHandler: Boolean
    ) {
        // Deferred to the UI thread because the views are resized and invalidated there.
        manager.runOnUiThread {
            redrawViews(
                manager,
                invalidateView,
                reattachUnderstitialHandler
            )
        }
    }

    /**
     * this function can be used to force a new height of currently visible views - adView
     * and adContainer
     *
     * @param invalidate                    whether views should be invalidated
     * @param reattachUnderstitialHandlers flag if the understitial handler should be attached again
     */
    fun redrawViews(
        manager: VisxAdSDKManager,
        invalidate: Boolean,
        reattachUnderstitialHandlers: Boolean
    ) {
        val view: VisxAdView? = manager.adView
        val container: View? = manager.adContainerView
        // Does nothing unless both the ad view and its container exist.
        if (view != null && container != null) {
            //Redraw views (given resize event)
            SizeManager.applySize(
                view,
                DisplayUtil.intDipsToPixels(manager.viewWidth, manager.getContext()),
                DisplayUtil.intDipsToPixels(manager.viewHeight, manager.getContext())
            )
            //Redraw views (given resize event)
            SizeManager.applySize(
                container,
                DisplayUtil.intDipsToPixels(manager.viewWidth, manager.getContext()),
                DisplayUtil.intDipsToPixels(manager.viewHeight, manager.getContext())
            )

            if (invalidate) {
                //Redraw views (given resize event)
                view.invalidate()
                container.invalidate()
            }
            // Re-attaches the understitial handler, then cancels any pending manual understitial
            // timer.
            if (reattachUnderstitialHandlers) {
                UnderstitialHandler.attachHandler(manager)
                manager.manualUnderstitialHandler?.timer?.cancel()
            }
        }
    }
}

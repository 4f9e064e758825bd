package com.zendelia.visx.sdk.mraid

import android.view.ViewGroup.LayoutParams
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.adview.modal.VisxExpandAdModalActivity
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties

private const val TAG = "ExpandHandler"

/**
 * An Object responsible for manipulating Ad View etc. and expand it in a modal.
 */
object ExpandHandler {
    /**
     * expand ad view.
     */
    fun expand(
        visxAdSDKManager: VisxAdSDKManager,
        visxAdView: VisxAdView?,
        resizeHandler: ResizeHandler?
    ) {
        // A resized ad is restored to its original layout first, so expanding starts from the
        // default hierarchy rather than the window overlay.
        if (resizeHandler != null && resizeHandler.resized)
            resizeHandler.undoResize()
        // The rest touches views, so it runs on the UI thread; with no activity nothing is
        // expanded and nothing is logged.
        visxAdSDKManager.activity?.runOnUiThread { showExpanded(visxAdSDKManager, visxAdView) }
    }

    /**
     * Responsible to restore the view back to default.
     *
     * @param visxAdSDKManager the ad sdk manager.
     */
    private fun restoreDefaultState(visxAdSDKManager: VisxAdSDKManager) {
        // Both the ad view and the manager keep their own copy of the MRAID state, so both are
        // reset together.
        visxAdSDKManager.adView?.state = MraidProperties.State.DEFAULT
        visxAdSDKManager.mraidState = MraidProperties.State.DEFAULT
        CloseHandler.setCloseRegionActive(visxAdSDKManager, false)
        visxAdSDKManager.notifyModalClosed()
    }

    /**
     * Log error when expanding ad.
     * @param visxAdSDKManager the ad sdk manager.
     * @param errorMessage the error message.
     */
    private fun logExpandError(visxAdSDKManager: VisxAdSDKManager?, errorMessage: String) {
        VISXLog.log(
            LogType.REMOTE_LOGGING, TAG, "MraidExpandFailed Error: $errorMessage",
            VisxLogLevel.NOTICE, "initExpand", visxAdSDKManager
        )
    }

    /**
     * Set back default state with close expanded modal.
     *
     * @param manager the ad sdk manager.
     */
    fun closeExpanded(manager: VisxAdSDKManager) {
        val adView = manager.adView
        if (adView != null) {
            // The viewability thread is stopped and cleared before the state returns to default;
            // it is left in place if it has already ended.
            adView.viewableThread?.let { viewabilityTracker ->

                if (viewabilityTracker.isAlive) {
                    adView.viewableThread?.stopped = true
                    adView.viewableThread?.interrupt()
                    adView.viewableThread = null
                }
            }
            // With no activity the viewability thread is still stopped, but the state stays
            // expanded.
            manager.activity?.let {
                it.runOnUiThread {
                    restoreDefaultState(manager)
                }
            }
        } else {
            // Only a null ad view on the manager reaches this branch.
            logExpandError(
                manager,
                "VisxAdSDKManager and/or VisxAdView are null"
            )
        }
    }

    /**
     * Expand the ad view with modal.
     *
     * @param visxAdSDKManager the ad sdk manager.
     * @param visxAdView the ad view with the Ad to expand.
     */
    fun showExpanded(
        visxAdSDKManager: VisxAdSDKManager,
        visxAdView: VisxAdView?
    ) {
        val visxAdViewContainer = visxAdSDKManager.visxAdViewContainer
        if (visxAdViewContainer != null && visxAdView != null) {
            // set the size of the view to fit the screen.
            visxAdViewContainer.layoutParams?.width = LayoutParams.WRAP_CONTENT
            // Both dimensions become wrap content so the container is not held to its inline size
            // inside the modal.
            visxAdSDKManager.visxAdViewContainer?.layoutParams?.height = LayoutParams.WRAP_CONTENT
            visxAdSDKManager.visxAdViewContainer?.bringToFront()
            visxAdView.isClickable = true
            visxAdView.isLongClickable = true

            // The orientation is applied before locking so the lock keeps the requested
            // orientation while expanded.
            visxAdSDKManager.orientationHandler?.applyOrientation()
            visxAdSDKManager.orientationHandler?.locked = true
            CloseHandler.setCloseRegionActive(visxAdSDKManager, true)

            // The state is set before the modal starts so the activity sees the expanded state.
            visxAdView.state = MraidProperties.State.EXPANDED
            visxAdSDKManager.mraidState = MraidProperties.State.EXPANDED

            // The container is cached under the ad unit id so the modal activity can find it from
            // that id alone.
            VisxAdSDKManager.adViewCache.put(
                visxAdSDKManager.adUnitId,
                visxAdSDKManager.visxAdViewContainer
            )
            VisxExpandAdModalActivity.start(visxAdSDKManager.context, visxAdSDKManager.adUnitId)
            // Expanding counts as leaving the app for both the public and the internal tracker.
            visxAdSDKManager.actionTracker.onAdLeftApplication()
            visxAdSDKManager.getInternalTracker().onAdLeftApplication()

            VISXLog.log(
                LogType.REMOTE_LOGGING, TAG, "MraidExpandSuccess",
                VisxLogLevel.DEBUG, "initExpand", visxAdSDKManager
            )
        } else {
            logExpandError(
                visxAdSDKManager,
                "VisxAdContainer and/or VisxAdView are null"
            )
        }
    }
}

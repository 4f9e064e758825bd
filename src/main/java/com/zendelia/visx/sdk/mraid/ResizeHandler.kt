package com.zendelia.visx.sdk.mraid

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseEventRegion
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.display.SizeManager

private const val TAG = "ResizeHandler"

/**
 * A Handler responsible for resizing
 */
class ResizeHandler(
    private val manager: VisxAdSDKManager,
    var resizeProperties: MraidProperties.ResizeProperties
) {

    private val adView: VisxAdView?
    private val adViewContainer: VisxAdViewContainer?
    private val wrapperView: VisxContainerWrapperView?

    private var placeholderLayout: RelativeLayout? = null
    private var decorView: ViewGroup? = null

    /**
     * True while the container sits in the window overlay; it decides whether the view hierarchy
     * must be rebuilt or only repositioned.
     */
    var resized = false

    // calculated dimensions
    private var widthPixels = 0
    private var heightPixels = 0
    private var offsetX = 0
    private var offsetY = 0
    private val screenLocation = intArrayOf(0, 0)
    private var screenX = 0
    private var screenY = 0

    private var statusBarHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0

    init {
        adView = this.manager.adView
        adViewContainer = this.manager.visxAdViewContainer
        wrapperView = this.manager.containerWrapper
    }

    /**
     * Converts the MRAID resize properties from density-independent units to pixels, keeps the ad
     * on screen and applies the resize.
     */
    fun computeBounds() {
        // The fractional density is kept, so at 2.75 a 100-unit width becomes 275 px.
        val density = manager.density
        widthPixels = (resizeProperties.width * density).toInt()
        heightPixels = (resizeProperties.height * density).toInt()
        offsetX = (resizeProperties.offsetX * density).toInt()
        offsetY = (resizeProperties.offsetY * density).toInt()

        // Offsets count from where the ad sat before its first resize; once resized, the container
        // already carries the old offset, so the location from then is kept.
        if (!resized) adViewContainer?.getLocationOnScreen(screenLocation)

        screenX = screenLocation[0] + offsetX
        screenY = screenLocation[1] + offsetY

        val r = Rect()
        manager.activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
        // A nonzero top of the visible frame is taken as the status bar height; otherwise the
        // earlier value stays.
        if (r.top != 0) {
            val rect = Rect()
            manager.activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            statusBarHeight = rect.top
        }
        screenWidth = manager.context.resources?.displayMetrics?.widthPixels ?: 0
        screenHeight = manager.context.resources?.displayMetrics?.heightPixels ?: 0

        // The check uses the requested size; larger than the screen on either axis aborts with no
        // state change.
        if (widthPixels > screenWidth || heightPixels > screenHeight) {
            logResizeError("The given resize dimensions are larger than the screen.")
            return
        }

        // If the ad is resized such that it should go off screen, move it so the entirety of the
        // resized ad is on screen.
        if (screenX < 0) {
            screenX = 0
        } else if (screenX + widthPixels > screenWidth) {
            // Shifts left by the overflow: at x 900 with width 300 on a 1080 screen, x becomes
            // 780.
            screenX -= (screenX + widthPixels - screenWidth)
        }

        // The top edge is clamped below the status bar rather than to zero.
        if (screenY < statusBarHeight) {
            screenY = statusBarHeight
        } else if (screenY + heightPixels > screenHeight) {
            screenY -= (screenY + heightPixels - screenHeight)
        }

        // If the resized ad is still off screen, send an error.
        if (screenX + widthPixels > screenWidth) {
            logResizeError("The given resize dimensions put the view partially off-screen on X axis.")
            return
        }
        if (screenY + heightPixels > screenHeight) {
            logResizeError("The given resize dimensions put the view partially off-screen on Y axis.")
            return
        }

        // The companion is destroyed only once all bounds checks have passed.
        manager.destroyCompanion()

        // Apply the new resize parameters.
        applyResize()

        adView?.apply {
            state = MraidProperties.State.RESIZED
            manager.mraidState = MraidProperties.State.RESIZED
        }

        VISXLog.log(
            LogType.REMOTE_LOGGING,
            TAG,
            "MraidResizeSuccess",
            VisxLogLevel.DEBUG,
            "initResize",
            manager
        )
    }

    fun applyResize() {
        if (wrapperView != null && adViewContainer != null) {
            manager.activity?.runOnUiThread { applyResizeLayout() }
        }
    }

    /**
     * Return the resized adView to its original state before being resized
     */
    fun undoResize() {
        // Update the positioning and placeholder view
        if (manager.orientationHandler != null && adViewContainer != null && placeholderLayout != null && adView != null && wrapperView != null) {
            manager.activity?.runOnUiThread { restoreViewHierarchy() }
        }
    }

    /**
     * Move the view container into an overlay on the window at the resize position
     */
    private fun applyResizeLayout() {
        if (!resized) {
            // The decor view is the parent of the overlay, so the ad sits above all activity
            // content.
            decorView = manager.activity?.window?.decorView as ViewGroup
            placeholderLayout = RelativeLayout(manager.context)
            val rLayout = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            val r = Rect()
            manager.activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
            if (r.top != 0) {
                // The overlay starts below the status bar, which is why y is reduced by the status
                // bar height.
                rLayout.setMargins(0, statusBarHeight, 0, 0)
            }
            placeholderLayout?.layoutParams = rLayout
            decorView?.addView(placeholderLayout)
            // The container is detached from the wrapper before joining the overlay, since a view
            // has only one parent.
            wrapperView?.removeView(adViewContainer)
        }

        adViewContainer?.x = screenX.toFloat()
        adViewContainer?.y = (screenY - statusBarHeight).toFloat()
        SizeManager.setViewSize(adViewContainer, widthPixels, heightPixels)

        // The close button is added only on the first resize; later resizes only move and resize.
        if (!resized) {
            placeholderLayout?.addView(adViewContainer)
            adViewContainer?.addView(createCloseButton())
        }

        resized = true
    }

    /**
     * Move the view container back into its original layout and state
     */
    private fun restoreViewHierarchy() {
        val orientationHandler = manager.orientationHandler
        orientationHandler?.let {
            it.locked = false
            // -999 marks an orientation never recorded, and is left untouched.
            if (it.originalOrientation != -999) {
                it.manager.activity?.requestedOrientation = it.originalOrientation
            }
        }

        CloseHandler.setCloseRegionActive(manager, false)

        // remove view container from placeholder
        placeholderLayout?.removeView(adViewContainer)
        // remove placeholder from display window
        decorView?.removeView(placeholderLayout)
        // reset the size of the view container
        SizeManager.setViewSize(adViewContainer, 0, 0)
        // Return the ad view back to original layout
        adViewContainer?.apply {
            // Clearing the children also drops the close button added during resize.
            removeAllViews()
            y = 0f
            x = 0f
            addView(adView)
        }

        wrapperView?.let {
            val childView: View? = adViewContainer
            val childCount = it.childCount

            // The container is reinserted at a slot chosen from the wrapper's remaining children,
            // so their order depends on the child with id 10001.
            if (childCount > 0) {
                if (childCount == 2) {
                    it.addView(childView, 1)
                } else if (childCount == 1) {
                    if (it.getChildAt(0).id == 10001) {
                        it.addView(childView)
                    } else {
                        it.addView(childView, 0)
                    }
                }
            } else {
                it.addView(childView)
            }
        }

        adView?.state = MraidProperties.State.DEFAULT
        manager.mraidState = MraidProperties.State.DEFAULT
        resized = false
    }

    private fun onCloseButtonClick(v: View) {
        undoResize()
    }

    /**
     * Create the close button that undoes the resize.
     */
    private fun createCloseButton(): Button {
        val closeButton = CloseEventRegion.create(manager, adView)
        closeButton.setOnClickListener { v -> onCloseButtonClick(v) }
        return closeButton
    }

    /**
     * Report a resize error to the ad view and log it.
     *
     * @param errorMsg the error dispatched
     */
    fun logResizeError(errorMsg: String) {
        adView?.reportError(errorMsg, "initResize")

        VISXLog.log(
            LogType.REMOTE_LOGGING,
            TAG,
            "MraidExpandFailed Error: $errorMsg",
            VisxLogLevel.NOTICE,
            "initResize",
            manager
        )
    }
}

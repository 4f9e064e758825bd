/*
 * Reports the anchor view's vertical scroll state to the ad's JavaScript by calling
 * mraid.visxOnScroll with the scroll range, a second range value, the current position and the
 * last change, all converted to dips. initHandler is the entry point and must run first. It
 * measures the anchor's visible height, takes the ScrollView/NestedScrollView path or the
 * RecyclerView path, sends one initial call and then registers a listener that sends a new call on
 * each scroll. Position state lives in object-level fields that every manager shares, and each
 * failure to set up is logged remotely at NOTICE level.
 */
package com.zendelia.visx.sdk.adview.effect

import android.app.Activity
import android.graphics.Point
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.util.display.DisplayUtil

object ReactiveScrollingHandler {
    /**
     * Running total of RecyclerView dy values in dips, used as the scroll position for that path.
     */
    private var scrollTotal = 0
    /**
     * Position in dips from the previous scroll event, kept so the next event can compute its
     * delta.
     */
    private var lastScrollY: Int = 0
    private var currentScrollY: Int = 0
    private var scrollDelta: Int = 0
    /**
     * Runs on every view tree scroll event for the ScrollView path. For example, lastScrollY 100
     * and scrollY 130 dips give scrollDelta 30.
     */
    private fun onScrollChanged(manager: VisxAdSDKManager, scrollRange: Int, visibleRange: Int) {
        currentScrollY = DisplayUtil.pixelsToIntDips(manager.anchorView?.scrollY ?: 0,manager.context)
        scrollDelta = currentScrollY - lastScrollY

        val view = manager.anchorView
        val adView = manager.adView
        if (adView != null) {
            if (view is ScrollView && view.getChildAt(0) != null) {
                // The second argument is the child's full height minus the visible height, in
                // dips; the third is the current scrollY in dips.
                manager.adView?.runJavascript("mraid.visxOnScroll(" + scrollRange + ", " + DisplayUtil.pixelsToIntDips(view.getChildAt(0).height - visibleRange,manager.context) + ", " + DisplayUtil.pixelsToIntDips(manager.anchorView?.scrollY ?: 0, manager.context) + ", " + scrollDelta + ");")
            } else if (view is NestedScrollView && view.getChildAt(0) != null) {
                manager.adView?.runJavascript("mraid.visxOnScroll(" + scrollRange + ", " + DisplayUtil.pixelsToIntDips(view.getChildAt(0).height - visibleRange,manager.context) + ", " + DisplayUtil.pixelsToIntDips(manager.anchorView?.scrollY ?: 0, manager.context) + ", " + scrollDelta + ");")
            }
        }
        // Updated even when no ad view or no matching view type, so the next delta is still
        // measured from this event.
        lastScrollY = currentScrollY
    }

    fun initHandler(manager: VisxAdSDKManager) {
        val view = manager.anchorView
        if (view != null && manager.adView != null) {
            // Needs manager.context to be an Activity; any other context makes this cast throw
            // ClassCastException.
            val display = DisplayUtil.getDisplay((manager.context as Activity))
            val size = Point()
            display?.getRealSize(size)
            if (view is ScrollView || view is NestedScrollView) {
                // Visible height in pixels, from the bottom and top of the visible rectangle.
                val visibleRect = DisplayUtil.getVisibleRect(view)
                initScrollView(manager, (visibleRect.bottom - visibleRect.top))
            } else if (view is RecyclerView) {
                val visibleRect = DisplayUtil.getVisibleRect(view)
                initRecyclerView(manager, visibleRect.bottom - visibleRect.top)
            } else {
                logFailure(manager, "AnchorView is not instance of ScrollView nor RecyclerView", "init")
            }
        } else {
            logFailure(manager, "AnchorView and/or VisxAdView and/or Context is NULL", "init")
        }
    }

    private fun initScrollView(manager: VisxAdSDKManager, visibleRange: Int) {
        val scrollViewHeight: Int
        val view = manager.anchorView
        if (view == null) {
            logFailure(manager, "Scroll view child at 0 position is NULL", "initScrollView")
            return
        } else if (view is ScrollView) {
            if (view.getChildAt(0) == null) {
                logFailure(manager, "Scroll view height not obtained", "initScrollView")
                return
            }
            // The first child's height is taken as the full content height.
            scrollViewHeight = view.getChildAt(0).height
        } else if (view is NestedScrollView) {
            if (view.getChildAt(0) == null) {
                logFailure(manager, "Scroll view height not obtained", "initScrollView")
                return
            }
            scrollViewHeight = view.getChildAt(0).height
        } else {
            logFailure(manager, "Scroll view height not obtained", "initScrollView")
            return
        }
        // For example, a child 3000 px tall with 1000 px visible gives a range of 2000 px before
        // conversion to dips.
        val scrollRange = scrollViewHeight - visibleRange
        val scrollRangeInt = DisplayUtil.pixelsToIntDips(scrollRange, manager.context)
        val visibleRangeInt = DisplayUtil.pixelsToIntDips(scrollRange, manager.context)
        // The initial call sends whatever scrollDelta the previous scroll event left.
        manager.adView?.runJavascript("mraid.visxOnScroll(" + scrollRangeInt + ", " + visibleRangeInt+ ", " + DisplayUtil.pixelsToIntDips(manager.anchorView?.scrollY ?: 0, manager.context) + ", " + scrollDelta + ");")
        // The listener captures scrollRangeInt as computed now, so later content size changes are
        // not reflected. Nothing here removes it, so each call adds another listener.
        manager.anchorView?.viewTreeObserver?.addOnScrollChangedListener { onScrollChanged(manager,scrollRangeInt, visibleRange) }
        VISXLog.log(LogType.REMOTE_LOGGING, "ReactiveScrollingHandler", "VisxOnScrollEnableSuccess", VisxLogLevel.INFO, "initScrollView", manager)
    }

    private fun initRecyclerView(manager: VisxAdSDKManager, visibleRange: Int) {
        val recyclerView = manager.anchorView
        if (recyclerView != null && manager.adView != null) {
            // computeVerticalScrollRange gives the total content height as the RecyclerView
            // measures it.
            val scrollRange = (recyclerView as RecyclerView).computeVerticalScrollRange() - visibleRange
            val scrollRangeInt = DisplayUtil.pixelsToIntDips(scrollRange,manager.context)
            val visibleRangeInt = DisplayUtil.pixelsToIntDips(scrollRange,manager.context)
            manager.adView?.runJavascript("mraid.visxOnScroll(" + scrollRangeInt + ", " + visibleRangeInt + ", " + DisplayUtil.pixelsToIntDips(manager.anchorView?.scrollY ?: 0, manager.context) + ", " + scrollDelta + ");")
            // Each new recycler view or reload counts its position from the top again.
            scrollTotal = 0
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // dy is the vertical change in pixels since the last callback, positive when
                // content scrolls up.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Position is built up from dy because scrollY is not used here; scrollTotal
                    // is shared by every handler in this object and reset by initRecyclerView.
                    scrollTotal += DisplayUtil.pixelsToIntDips(dy,manager.context)
                    val view = manager.anchorView
                    if (view != null) {
                        manager.adView?.runJavascript("mraid.visxOnScroll(" + scrollRangeInt + ", " + visibleRangeInt + ", " + scrollTotal + ", " + DisplayUtil.pixelsToIntDips(dy,manager.context) + ");")
                    }
                }
            })
            VISXLog.log(LogType.REMOTE_LOGGING, "ReactiveScrollingHandler", "VisxOnScrollEnableSuccess", VisxLogLevel.INFO, "initRecyclerView", manager)
        } else {
            logFailure(manager, "AnchorView and/or VisxAdView and/or Context is NULL", "initRecyclerView")
        }
    }

    /**
     * Every setup failure is reported with a common prefix, the reason and the name of the method
     * that failed.
     */
    private fun logFailure(manager: VisxAdSDKManager, errorMessage: String, method: String) {
        VISXLog.log(LogType.REMOTE_LOGGING, "ReactiveScrollingHandler", "VisxOnScrollEnableFailed : " + errorMessage, VisxLogLevel.NOTICE, method, manager)
    }
}

package com.zendelia.visx.sdk.adview.container

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler
import com.zendelia.visx.sdk.adview.webview.VisxAdView

class VisxAdViewContainer(manager: VisxAdSDKManager) : RelativeLayout(manager.context) {

    lateinit var callback: Callback

    var modalViewCallback: ModalViewCallback? = null

    var understitialHandler: UnderstitialHandler? = null

    private var sizeInitialized = false

    /**
     * Keeps any background already set and only falls back to transparent when none exists.
     */
    private fun initBackground() {
        if (background == null) {
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    init {
        initBackground()
    }

    /**
     * Null is ignored. A VisxAdView replaces every existing child so only one ad web view is held;
     * any other view is added on top of the current children.
     */
    fun addCustomView(view: View?) {
        if (view != null) {
            if (view is VisxAdView) {
                removeAllViews()
                addView(view)
            } else {
                addView(view)
            }
        }
    }

    /**
     * Only landscape and portrait are forwarded, as the strings "landscape" and "portrait";
     * undefined or square orientations are dropped. Requires callback to be set, or lateinit
     * throws.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val orientation = newConfig.orientation

        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            callback.onRotate(if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
        }
    }

    /**
     * Both width and height must hit zero together to count as a close, so a container shrinking
     * in only one dimension is not reported.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (width == 0 && height == 0 && oldWidth != 0 && oldHeight != 0) {
            callback.onClosed()
        }
        // sizeInitialized makes this fire at most once per container, even if it later closes to
        // 0x0 and grows again.
        if (oldWidth == 0 && oldHeight == 0 && width != 0 && height != 0 && !sizeInitialized) {
            sizeInitialized = true
            val initializedCallback = callback
            // Failures in the listener are logged, not rethrown, so they do not propagate out of
            // this layout callback.
            try {
                initializedCallback.onSizeInitialized(width, height)
            } catch (e: RuntimeException) {
                Log.e("VISX_SDK --->", "VIS.X SDK failed : RuntimeException.", e)
            } catch (e: Exception) {
                Log.e("VISX_SDK --->", "VIS.X SDK failed : Caught Exception.", e)
            } catch (e: Error) {
                Log.e("VISX_SDK --->", "VIS.X SDK failed : Uncaught Error.", e)
            }
        }
    }

    fun onDestroy() {
        callback.onDestroy()
    }

    fun onCloseExpandedAd() {
        callback.onCloseExpandedAd()
    }

    fun interstitialConsumed() {
        callback.interstitialConsumed()
    }

    interface ModalViewCallback {
        /**
         * Called when the modal view is closed.
         */
        fun onClosed()
    }

    interface Callback {
        /**
         * Called once, when the container first gets a non-zero size.
         *
         * @param width the new width of the container
         * @param height the new height of the container
         */
        fun onSizeInitialized(width: Int, height: Int)

        /**
         * Called when the container's size drops to zero, so the
         * [com.zendelia.visx.sdk.adview.webview.VisxAdView] isn't shown anymore on the screen.
         */
        fun onClosed()

        fun onRotate(rotationOrientationName: String)

        /**
         * Called when an [com.zendelia.visx.sdk.adview.webview.VisxAdView] is destroyed.
         */
        fun onDestroy()

        /**
         * Called when an [com.zendelia.visx.sdk.adview.webview.VisxAdView] will be removed from modal ads.
         */
        fun onCloseExpandedAd()

        /**
         * Called when an [com.zendelia.visx.sdk.adview.webview.VisxAdView] will be removed from interstitial ads.
         */
        fun interstitialConsumed()
    }
}

package com.zendelia.visx.sdk.util.display

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.util.TypedValue
import android.view.Display
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.GridView
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.util.CreativeSizeModifier
import com.zendelia.visx.sdk.util.JSONEnv
import kotlin.math.roundToInt

object DisplayUtil {
    val className = DisplayUtil::class.simpleName

    fun getDisplay(activity: Activity): Display? {
        var display: Display? = null
        try {
            // From API 30 the activity's own display is used; older versions fall back to the
            // window manager's default display. On failure null is returned and only logged.
            display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display
            } else {
                @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
            }
        } catch (e: Exception) {
            VISXLog.logError("$className Function:getScreenWidthPixels - Provided Activity issue - Exception: $e")
        }
        return display
    }

    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        // With no display the metrics stay at their defaults (zeros).
        getDisplay(activity)?.getRealMetrics(metrics)
        return metrics
    }

    fun getScreenHeightPixels(activity: Activity): Int {
        var height = 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ this is the full window bounds height including system bars, unlike
                // the width below, which subtracts bar insets.
                val windowMetrics = activity.windowManager.currentWindowMetrics
                height = windowMetrics.bounds.height()
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getMetrics(
                    displayMetrics
                )
                height = displayMetrics.heightPixels
            }
        } catch (e: Exception) {
            VISXLog.logError("$className Function:getScreenWidthPixels - Provided Activity issue - Exception: $e")
        }
        // Returns 0 if the activity throws, which callers treat as unknown size.
        return height
    }

    /**
     * Get screen width in pixels
     *
     * @return Absolute width of display WITHOUT system bars
     */
    fun getScreenWidthPixels(activity: Activity): Int {
        var width = 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                // Insets are taken ignoring visibility, so hidden bars are still subtracted.
                // Example: bounds 1080 wide with 0/0 side insets gives 1080.
                width = (windowMetrics.bounds.width()
                        - insets.left
                        - insets.right)
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getMetrics(
                    displayMetrics
                )
                width = displayMetrics.widthPixels
            }
        } catch (e: Exception) {
            VISXLog.logError("$className Function:getScreenWidthPixels - Provided Activity issue - Exception: $e")
        }
        return width
    }

    /**
     * Converts pixels to device-independent pixels (dp)
     * <br></br>
     * **dp = pixels / density**, where density is the field **DisplayMetrics.density**
     *
     * @param pixels  unsigned integer value
     * @param context context
     * @return unsigned integer value
     */
    fun pixelsToIntDips(pixels: Int, context: Context): Int {
        var result = 0
        if (isActivityOrApplication(context)) {
            // Non-Activity/Application contexts yield 0. Example: 300 px at density 2.625 gives
            // 114.28, rounded to 114 dp.
            result = (pixels / getDensity(context)).roundToInt()
        } else {
            logInvalidContext("pixelsToIntDips")
        }
        return result
    }

    /**
     * Converts device-independent pixels (dp) to pixels
     * <br></br>
     * **pixels = dp * density**, where density is the field **DisplayMetrics.density**
     *
     * @param dipValue unsigned integer value
     * @param context  context
     * @return unsigned integer value
     */
    fun intDipsToPixels(dipValue: Int, context: Context): Int {
        var result = 0
        if (isActivityOrApplication(context)) {
            // Example: 100 dp at density 2.625 gives 262.5, rounded to 263 px (roundToInt rounds
            // half up).
            result = (dipValue * getDensity(context)).roundToInt()
        } else {
            logInvalidContext("pixelsToIntDips")
        }
        return result
    }

    // display density, 1.0 if the context is neither an Activity nor an Application
    private fun getDensity(context: Context): Float {
        return if (isActivityOrApplication(context)) {
            context.resources.displayMetrics.density
        } else {
            logInvalidContext("getDensity")
            1.0f
        }
    }

    /**
     * this function used for getting creative size in interstitial ads
     *
     * @param context is used to get content root view
     * @return a rect of the content root view on the screen
     */
    fun getInterstitialRect(context: Context): Rect {
        var windowRect = Rect()
        // Only an Activity has a content view; other contexts get the empty rect.
        if (context is Activity) {
            val rootView = context.findViewById<View>(android.R.id.content).rootView
            val location = IntArray(2)
            rootView.getLocationOnScreen(location)
            windowRect = Rect()
            windowRect.set(
                location[0], location[1], location[0] + rootView.width,
                location[1] + rootView.height
            )
        } else {
            logInvalidContext("getInterstitialRect")
        }
        return windowRect
    }

    /**
     * checks if the context is instance of type Activity or Application
     *
     * @param context the context instance that will be checked
     * @return true, if the type is instance of Activity or Application and false otherwise
     */
    fun isActivityOrApplication(context: Context?): Boolean {
        return context is Activity || context is Application
    }

    /**
     * Retrieves the offset of the ad view to the root view rect
     *
     * @return a point with the x and y offset in dips
     */
    fun getAdOffset(manager: VisxAdSDKManager): Point {
        val aPoint = Point(0, 0)
        // Offsets are relative to the anchor view, or to the content root view when no anchor is
        // set.
        val rootRect = getRootViewRect(manager.getContext(), manager.anchorView)
        val adPosition = IntArray(2)
        manager.adView?.getLocationOnScreen(adPosition)
        aPoint.x = pixelsToIntDips(adPosition[0] - rootRect.left, manager.getContext())
        aPoint.y = pixelsToIntDips(adPosition[1] - rootRect.top, manager.getContext())
        return aPoint
    }

    /**
     * Returns the creative size
     *
     * @return a size in pixels as width and height
     */
    fun getCreativeSize(manager: VisxAdSDKManager): Size {
        var width = 0
        var height = 0
        // Sizing priority: interstitial uses the root view; universal ads measure the host layout
        // with two fallbacks; all others use sizeFactorA/B in dp scaled by density.
        if (manager.isInterstitial) {
            val rect = getInterstitialRect(manager.getContext())
            width = rect.width()
            height = rect.height()
        } else if (manager.isUniversalAd) {
            val modifierLayout: View?
            val owner: View?
            val anchorView = manager.anchorView
            if (anchorView != null) {
                // Scrolling anchors are themselves the size reference (API_SCALED); other anchors
                // use the ad container's parent (CONTAINER).
                modifierLayout = if (anchorView is ScrollView
                    || anchorView is RecyclerView
                    || anchorView is NestedScrollView
                    || anchorView is ListView
                    || anchorView is GridView
                ) {
                    manager.jsonEnv.put(
                        JSONEnv.Category.PLACEMENT,
                        "actualSizeModifier",
                        CreativeSizeModifier.API_SCALED.name
                    )
                    anchorView
                } else {
                    manager.jsonEnv.put(
                        JSONEnv.Category.PLACEMENT,
                        "actualSizeModifier",
                        CreativeSizeModifier.CONTAINER.name
                    )
                    manager.adContainer.parent as View?
                }
                owner = modifierLayout
            } else {
                //fall back to the parent of the container wrapper if no anchor view is set
                manager.jsonEnv.put(
                    JSONEnv.Category.PLACEMENT,
                    "actualSizeModifier",
                    CreativeSizeModifier.CONTAINER.name
                )
                modifierLayout = manager.containerWrapper
                owner = modifierLayout?.parent as View?
            }

            // Height comes from the owner, but width prefers the ad container's parent and uses
            // the owner only when that parent is missing.
            if (owner != null) height = owner.height

            val containerParent = manager.adContainer.parent as View?
            if (containerParent != null) {
                width = containerParent.width
            } else if (owner != null) {
                width = owner.width
            }

            val scrollOffsets: IntArray = manager.scrollOffsets
            // Scroll offsets are subtracted from the measured height, for example 800 - (50 + 30)
            // = 720 px.
            height -= scrollOffsets[0] + scrollOffsets[1]
            // First fallback: the visible screen area in dp converted back to px, with the offsets
            // subtracted again.
            if (width <= 0 || height <= 0) {
                val visibleArea = getVisibleArea(manager.getContext())
                width = (visibleArea.width * manager.getDensity()).toInt()
                height = (visibleArea.height * manager.getDensity()).toInt()
                height -= scrollOffsets[0] + scrollOffsets[1]
                manager.jsonEnv.put(
                    JSONEnv.Category.PLACEMENT,
                    "actualSizeModifier",
                    CreativeSizeModifier.API_SCALED.name
                )
                // Last fallback: the publisher sizes, which also mark the manager expanded and
                // overwrite viewWidth/viewHeight in dp.
                if (width <= 0 || height <= 0) {
                    manager.isExpanded = true
                    height = (manager.sizeFactorB * manager.getDensity()).toInt()
                    width = (manager.sizeFactorA * manager.getDensity()).toInt()
                    manager.viewWidth = manager.sizeFactorA
                    manager.viewHeight = manager.sizeFactorB

                    manager.jsonEnv.put(
                        JSONEnv.Category.PLACEMENT,
                        "actualSizeModifier",
                        CreativeSizeModifier.PUBLISHER.name
                    )
                }
            }
        } else {
            height = (manager.sizeFactorB * manager.getDensity()).toInt()
            width = (manager.sizeFactorA * manager.getDensity()).toInt()

            manager.jsonEnv.put(
                JSONEnv.Category.PLACEMENT,
                "actualSizeModifier",
                CreativeSizeModifier.PUBLISHER.name
            )
        }
        return Size(width, height)
    }

    /**
     * Returns the screen area left for content in dips, without status bar, system bars and toolbar
     */
    private fun getVisibleArea(context: Context): Size {
        var size = Size(0, 0)
        // Only an Activity has windows and bars to measure; other contexts get the empty size.
        if (context is Activity) {
            val screenWidth = getScreenWidthPixels(context)
            val screenHeight = getScreenHeightPixels(context)
            // Content height is screen height minus status bar, system bars and toolbar.
            val contentHeight = screenHeight - getStatusBarHeight() - getSystemBarsHeight(context) -
                    getToolbarHeight(context)
            size = Size(pixelsToIntDips(screenWidth, context), pixelsToIntDips(contentHeight, context))
        } else {
            logInvalidContext("getVisibleArea")
        }
        return size
    }

    private fun getStatusBarHeight(): Int {
        // Reads the platform dimension when present, otherwise assumes 24 dp.
        val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            Resources.getSystem().getDimensionPixelSize(resourceId)
        } else {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24.0f,
                Resources.getSystem().displayMetrics
            ).toInt()
        }
    }

    private fun getToolbarHeight(context: Context): Int {
        return if (isActivityOrApplication(context)) {
            val typedValue = TypedValue()
            // Uses the theme's actionBarSize, or assumes 56 dp if the attribute is unresolved;
            // this is subtracted even when no toolbar is shown.
            if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
            } else {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    56.0f,
                    context.resources.displayMetrics
                ).toInt()
            }
        } else {
            logInvalidContext("getToolbarHeight")
            0
        }
    }

    fun getViewDipSize(manager: VisxAdSDKManager): Size {
        val creativeView: VisxAdView? = manager.adView
        val isInterstitial: Boolean = manager.isInterstitial
        if (creativeView != null) {
            val viewableThread = creativeView.thread
            if (viewableThread != null) {
                val viewabilityManager = viewableThread.viewabilityManager
                if (viewabilityManager != null) {
                    viewabilityManager.isInterstitial = isInterstitial
                    // The visible fraction is reset to -1.0 before measuring; only the manager's
                    // state changes here.
                    viewabilityManager.visibleFraction = -1.0
                }
            }
        }
        val container: View? = manager.adContainerView

        //a missing view counts as size 0
        return Size(
            pixelsToIntDips(container?.width ?: 0, manager.getContext()),
            pixelsToIntDips(container?.height ?: 0, manager.getContext())
        )
    }

    fun getAbsoluteSize(context: Context): Size {
        var size = Size(0, 0)
        if (context is Activity) {
            size = Size(
                getScreenWidthPixels(context),
                getScreenHeightPixels(context)
            )
        } else {
            logInvalidContext("getAbsoluteSize")
        }
        return size
    }

    /**
     * Returns the rect of the given view on the screen, or the content root view rect if the view is null
     *
     * @param context is the main activity context which is used to retrieve the content view size
     * @return a rect with left upper corner and size
     */
    fun getRootViewRect(context: Context, view: View?): Rect {
        var rootViewRect = Rect()
        if (isActivityOrApplication(context)) {
            if (view != null) {
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                rootViewRect = Rect()
                rootViewRect.set(
                    location[0], location[1], location[0] + view.width,
                    location[1] + view.height
                )
            } else {
                // With no view, falls back to the content root rect, which needs an Activity
                // context.
                rootViewRect = getInterstitialRect(context)
            }
        } else {
            logInvalidContext("getRootViewRect")
        }
        return rootViewRect
    }

    /**
     * This function used for retrieving the view area on the screen
     *
     * @param view is view for getting area
     * @return a rect value representing the current view position and size
     */
    fun getVisibleRect(view: View?): Rect {
        val visibleArea = Rect()
        // A null view or a fully hidden view leaves the rect empty (all zeros).
        if (view != null) view.getGlobalVisibleRect(visibleArea)
        return visibleArea
    }

    fun logInvalidContext(function: String) {
        VISXLog.logError("$className Function:$function - Provided Context in not of type Activity or Application OR Context type is null")
    }

    /**
     * Getting bars height
     *
     * @return Height of system bars
     */
    fun getSystemBarsHeight(context: Context): Int {
        var appUsableSize: Size = Size(0, 0)
        var realScreenSize = Size(0, 0)
        var statusBarHeight = 0

        //Getting app usable screen size
        if (isActivityOrApplication(context)) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display: Display = windowManager.defaultDisplay
            val point = Point()
            // getSize gives the app-usable size, excluding decor such as the navigation bar;
            // getRealSize below gives the full physical size.
            display.getSize(point)
            appUsableSize = Size(point.x, point.y)
        } else {
            logInvalidContext("getAppUsableScreenSize")
        }

        //Getting real screen size
        if (isActivityOrApplication(context)) {
            val windowManager: WindowManager? =
                context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display: Display? = windowManager?.defaultDisplay
            val point = Point()
            display?.getRealSize(point)
            realScreenSize = Size(point.x, point.y)
        } else {
            logInvalidContext("getRealScreenSize")
        }

        //Getting Notch & Punch Hole height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context is Activity) {
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") val notch: DisplayCutout? =
                context.getWindow()?.getDecorView()?.getRootWindowInsets()?.getDisplayCutout()
            if (notch?.boundingRectTop != null) statusBarHeight = notch.boundingRectTop.height()
        }

        //Returning only System Bar's height
        return if ((appUsableSize.height < realScreenSize.height)) realScreenSize.height - appUsableSize.height - statusBarHeight else 0
    }
}

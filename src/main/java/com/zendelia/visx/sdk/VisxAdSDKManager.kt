/*
 * Drives one ad placement from request to teardown. It resolves a user identifier, builds a
 * VisxAdView web view inside a container, sends a GET ad request with targeting and extra
 * parameters, and loads the ad markup behind an MRAID init script. It also applies placement
 * effects such as sticky, understitial and fullscreen overlay. requestAd resolves an ID and, on
 * the stored-user-ID path, calls initAdView; initAdView rebuilds the bridge and view and calls
 * scheduleRequest, which posts a ServerRequestTask on the main looper, and setupAdView loads the
 * stored markup. Most state is mutable fields read by collaborators that receive this manager, and
 * stop releases observers, handlers, sessions and views.
 */
package com.zendelia.visx.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.iab.omid.library.yoc.adsession.AdSession
import com.zendelia.visx.sdk.adview.VisxAppCompatScrollView
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainerCallbackImpl
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.effect.AnchorViewUtil
import com.zendelia.visx.sdk.adview.effect.ManualUnderstitialHandler
import com.zendelia.visx.sdk.adview.effect.StickyHandler
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler
import com.zendelia.visx.sdk.adview.modal.VisxInterstitialActivity
import com.zendelia.visx.sdk.adview.tracker.ActionTracker
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.adview.viewability.ExposureChangeListener
import com.zendelia.visx.sdk.adview.webview.CustomWebChromeClient
import com.zendelia.visx.sdk.adview.webview.CustomWebViewClient
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.connection.BaseNetworkManager
import com.zendelia.visx.sdk.connection.HttpConnection
import com.zendelia.visx.sdk.connection.ServerRequestTask
import com.zendelia.visx.sdk.javascriptbridge.JavaScriptBridge
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.logger.VisxRemoteLogger
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingMediationHandler
import com.zendelia.visx.sdk.mraid.close.CloseEventRegion
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.nativefeature.NativeFeatureUtil
import com.zendelia.visx.sdk.mraid.orientation.OrientationPropertyHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.util.Convert
import com.zendelia.visx.sdk.util.ExpirationTimeoutUtil
import com.zendelia.visx.sdk.util.JSONEnv
import com.zendelia.visx.sdk.util.UUIDType5
import com.zendelia.visx.sdk.util.ad.PlacementType
import com.zendelia.visx.sdk.util.ad.Platform
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.display.SizeManager
import com.zendelia.visx.sdk.util.id.AdvertisingIDTask
import com.zendelia.visx.sdk.util.id.AppSetIDTask
import com.zendelia.visx.sdk.util.media.AudioFocusHandler
import com.zendelia.visx.sdk.util.media.MediaVolumeHelper
import com.zendelia.visx.sdk.util.omsdk.OMSDKUtil
import com.zendelia.visx.sdk.util.targeting.VISXAdTargeting
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.HashMap
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * An interface to the VIS.X API for Android. This manager generates and loads ads from VIS.X.
 */
class VisxAdSDKManager @Throws(JSONException::class) constructor() : VisxAdManager(), ExposureChangeListener {
    /**
     * Maps held at class level and shared by every manager instance; adViewContainers is filled in
     * showModalInterstitial, keyed by ad unit ID.
     */
    companion object {
        @JvmField
        val adViewContainers = HashMap<String, VisxAdViewContainer?>()

        @JvmField
        val managerCache = HashMap<Any, Any>()

        @JvmField
        val stateCache = HashMap<Any, Any>()
    }

    /**
     * Runs queued ServerRequestTask instances on the main looper; scheduleRequest and stop remove
     * pending callbacks and messages from it.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because scheduleRequest replaces it and stop clears it. It keeps a reference to the
     * last posted task so that task can be removed before a new one is posted.
     */
    @Volatile
    var serverRequestTask: Runnable? = null
    /**
     * Set by stop; while true, setupCloseButton will not create a new CloseEventRegion.
     */
    var isStopped = false
    var isExpanded = false
    /**
     * Destroyed and replaced with a fresh bridge on each initAdView call, before the new
     * VisxAdView is built around it.
     */
    var javaScriptBridge = JavaScriptBridge(this)
    var loadFailed = false
    val internalTracker: InternalActionTrackerImpl = InternalActionTrackerImpl(this)
    var isInterstitial = false
    var isMediation = false
    var isInlineAllowed = true
    var labelOverridden = false
    var useExternalAdLabel = false
    /**
     * Ad HTML that setupAdView passes through OMSDKUtil.injectOMSDK before loading it into the web
     * view.
     */
    var markup: String = ""
    /**
     * Must be set before any method runs; getActivity and showModalInterstitial cast it to
     * Activity, so in practice it has to be an Activity.
     */
    lateinit var context: Context
    /**
     * Open Measurement session for the current ad; stopOMSDKSession finishes it and sets it back
     * to null.
     */
    var omSession: AdSession? = null
    /**
     * Created on the main looper by the first initAdView call; later calls only drop its pending
     * callbacks, and stop clears it.
     */
    var workHandler: Handler? = null
    var adUnitId = ""
    val adViewCache = HashMap<Any, Any>()
    var remoteLogger: VisxRemoteLogger? = null
    var isFullscreen = false
    var manualUnderstitialHandler: ManualUnderstitialHandler? = null
    /**
     * Passed unchanged to the interstitial activity under the color_key extra.
     */
    var backgroundColor = -1
    lateinit var actionTracker: ActionTracker
    var isUnloaded = false
    var backfillingHandler: BackfillingMediationHandler? = null
    var cachedOrientation = -1
    var isAppInBackground = false
    var volumeObserver: MediaVolumeHelper.SettingsContentObserver? = null
    var audioFocusHandler: AudioFocusHandler? = null
    var orientationHandler: OrientationPropertyHandler? = null
    var closeEventRegion: CloseEventRegion? = null
    var stickyHandler: StickyHandler? = null
    var anchorView: View? = null
    val jsonEnv = JSONEnv()
    /**
     * Pixel size of the ad, recomputed in setupAdView from the dp fields viewWidth and viewHeight.
     */
    var adSize = Size(0, 0)
    var extraParams = HashMap<String?, String?>()
    var placementType = PlacementType.INLINE
    /**
     * The same array instance is handed to UnderstitialHandler, so offsets written there are
     * visible through this field.
     */
    val scrollOffsets = IntArray(2)
    var limitAdTracking = false
    var hasUnderstitialEffect = false
    var savedWidth = 0
    var savedHeight = 0

    /**
     * Volatile so readers on other threads see the latest value; scheduleRequest sets it to 1 each
     * time a request task is posted.
     */
    @Volatile
    var requestState = 1
    /**
     * Set only by setEffect for inlineToSticky, zoomToSticky and understitialMiniToSticky; nothing
     * in this class sets it back to false, so it survives later effect changes.
     */
    private var isInlineToSticky = false

    /**
     * True for any inline-capable placement that is not an interstitial; sent to the creative
     * through mraid.setIsUniversalAd.
     */
    val isUniversalAd: Boolean
        get() = !isInterstitial && isInlineAllowed

    /**
     * Loads an Ad for the VIS.X Ad Unit ID provided in the Manager.
     * @throws PackageManager.NameNotFoundException Throws NameNotFoundException
     * @throws JSONException Throws JSONException
     */
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestAd() {
        // Once unloaded, the manager refuses every further request.
        if (this.isUnloaded) {
            VISXLog.logMessage("VisxAd unloaded, will not init new Ad call", VisxLogLevel.INFO)
            return
        }
        // The previous ad's measurement session is finished before jsonEnv is repopulated for the
        // new request.
        stopOMSDKSession()
        jsonEnv.populate(this)
        val googleApiAvailability =
            GoogleApiAvailabilityLight.getInstance()
        // With Google Play services, the identifier lookup goes to AdvertisingIDTask. Without
        // them, a stored shared user ID is used, or AppSetIDTask runs if none is stored.
        if (googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // Any failure while starting the ID task is reported to the action tracker with code
            // 100 and logged to the console. The three catch blocks differ only in the message
            // prefix for RuntimeException, other Exception and any other Throwable.
            try {
                AdvertisingIDTask.execute(this)
            } catch (e: RuntimeException) {
                val message = "VIS.X AdRequest runtime exception: ${e.message}"
                actionTracker.onAdLoadingFailed(
                    this,
                    "VIS.X: Ad request has failed due to an exception. See stack trace for additional information.",
                    100,
                    true
                )
                VISXLog.log(
                    LogType.CONSOLE,
                    this@VisxAdSDKManager::class.java.simpleName,
                    message,
                    VisxLogLevel.WARNING,
                    "VisxAdSDKManager.adRequestFailed()",
                    this
                )
            } catch (e: Exception) {
                val message = "VIS.X AdRequest exception: ${e.message}"
                actionTracker.onAdLoadingFailed(
                    this,
                    "VIS.X: Ad request has failed due to an exception. See stack trace for additional information.",
                    100,
                    true
                )
                VISXLog.log(
                    LogType.CONSOLE,
                    this@VisxAdSDKManager::class.java.simpleName,
                    message,
                    VisxLogLevel.WARNING,
                    "VisxAdSDKManager.adRequestFailed()",
                    this
                )
            } catch (t: Throwable) {
                val message = "VIS.X AdRequest error: ${t.message}"
                actionTracker.onAdLoadingFailed(
                    this,
                    "VIS.X: Ad request has failed due to an exception. See stack trace for additional information.",
                    100,
                    true
                )
                VISXLog.log(
                    LogType.CONSOLE,
                    this@VisxAdSDKManager::class.java.simpleName,
                    message,
                    VisxLogLevel.WARNING,
                    "VisxAdSDKManager.adRequestFailed()",
                    this
                )
            }
        } else {
            VISXLog.logMessage(
                "GooglePlayServices not available on the device.",
                VisxLogLevel.INFO
            )
            val storedUserId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("visxSharedUserId", "") ?: ""
            // With no stored shared user ID, only AppSetIDTask is started; initAdView is not
            // called directly in this branch.
            if (storedUserId.isEmpty()) {
                AppSetIDTask.execute(this)
            } else {
                val namespace = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("visxSharedNamespace", "") ?: ""
                // A stored namespace is only used if it is a valid, non-zero UUID
                val uuid: UUID = if (namespace.isNotEmpty()) {
                    if (namespace != "00000000-0000-0000-0000-000000000000" && UUIDType5.uuidPattern.matcher(namespace).matches()) {
                        UUID.fromString(namespace)
                    } else {
                        UUIDType5.defaultNamespace
                    }
                } else {
                    UUIDType5.defaultNamespace
                }
                // The first-party ID is derived from the chosen namespace and the shared user ID,
                // then stored in jsonEnv as the user id.
                val sharedUserId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("visxSharedUserId", "") ?: ""
                firstPartyID = UUIDType5.nameUUIDFromNamespaceAndString(uuid, sharedUserId).toString()
                jsonEnv.put(
                    JSONEnv.Category.USER,
                    "id",
                    firstPartyID
                )
                if (firstPartyID.isEmpty()) {
                    VISXLog.log(
                        LogType.CONSOLE_REMOTE_LOGGING,
                        "FirstPartyID",
                        "First Party ID acquisition procedure fails - not using firstPartyID.",
                        VisxLogLevel.WARNING,
                        "setFirstPartyID",
                        this
                    )
                }
                // Here the ID is already known, so the ad view is built right away.
                initAdView()
            }
        }
    }

    /**
     * Ends the running Open Measurement session, if any.
     */
    private fun stopOMSDKSession() {
        // Friendly obstructions are removed before finish, and the field is cleared so a second
        // call does nothing.
        val session = omSession
        if (session != null) {
            session.removeAllFriendlyObstructions()
            omSession?.finish()
            omSession = null
            VISXLog.log(
                LogType.CONSOLE_REMOTE_LOGGING,
                this@VisxAdSDKManager::class.java.simpleName,
                "OMSessionStopped",
                VisxLogLevel.DEBUG,
                "stopOMSDKSession",
                this
            )
        }
    }

    // Init Function
    fun initAdView() {
        // The ad unit's remote config is requested before anything else is rebuilt.
        RemoteConfigHandler.getRemoteConfig(adUnitId)
        // Sticky mode is reset for every new load; only setEffect("sticky") turns it back on.
        isStickyEnabled = false
        if (workHandler == null) {
            workHandler = Handler(Looper.getMainLooper())
        } else {
            // Drops callbacks still pending from a previous load so they cannot act on the views
            // about to be replaced.
            workHandler!!.removeCallbacksAndMessages(null)
        }
        // The old bridge and its companion handler are destroyed before the new bridge exists,
        // because the new VisxAdView is bound to the new bridge only.
        javaScriptBridge.destroy()
        destroyCompanion()
        javaScriptBridge = JavaScriptBridge(this)
        adView = VisxAdView(context, javaScriptBridge, this)
        val layout = containerWrapper
        if (layout != null) {
            // Children left over from an earlier load are removed by id: a child with id 10001 at
            // index 0, then one with id 10002 at index 1.
            if (layout.getChildAt(0) != null && layout.getChildAt(0).id == 10001) {
                layout.removeViewAt(0)
            }
            // This check runs after the possible removal above, so index 1 refers to the shifted
            // child list.
            if (layout.getChildAt(1) != null && layout.getChildAt(1).id == 10002) {
                layout.removeViewAt(1)
            }
            // A label with id 10002 left as the last child is removed too.
            if (layout.getChildAt(layout.childCount - 1) != null && layout.getChildAt(layout.childCount - 1).id == 10002) {
                layout.removeViewAt(layout.childCount - 1)
            }
        }
        // WebView debugging is enabled only when the host app is a debuggable build
        WebView.setWebContentsDebuggingEnabled(
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        adView?.webViewClient = CustomWebViewClient(this)
        adView?.webChromeClient = CustomWebChromeClient(this)
        adView?.settings?.mediaPlaybackRequiresUserGesture = false
        adViewContainer?.setCallback(VisxAdViewContainerCallbackImpl(this))
        // The size is read from the layout for every placement except an interstitial that
        // disallows inline display. DisplayUtil returns pixels, which are stored as dp.
        if (isInlineAllowed || !isInterstitial) {
            val actualSize = DisplayUtil.getActualSize(this)
            viewWidth = DisplayUtil.pxToDp(actualSize.width, context)
            viewHeight = DisplayUtil.pxToDp(actualSize.height, context)
        }
        // Applied on the UI thread, converting the stored dp values back to pixels.
        runOnUiThread {
            val view = adView
            SizeManager.updateSize(
                view,
                DisplayUtil.dpToPx(viewWidth, context),
                DisplayUtil.dpToPx(viewHeight, context)
            )
        }
        adViewContainer?.addCustomView(adView)
        VISXLog.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            this@VisxAdSDKManager::class.java.simpleName,
            "AdViewAdded" + " AdUnitID: " + adUnitId + " AdvertiserID: " + advertiserId,
            VisxLogLevel.DEBUG,
            "init",
            this
        )
        // The request is scheduled as the last step of the rebuild; the orientation and audio
        // focus handlers are recreated only afterwards.
        scheduleRequest()
        orientationHandler = OrientationPropertyHandler(this)
        audioFocusHandler = AudioFocusHandler(context)
    }

    /**
     * Sets up the understitial effect on the anchor view, or stops it for other effects
     */
    fun initUnderstitial() {
        // Only the understitial-mini effect sets up scroll-driven behaviour; any other effect
        // stops a running understitial instead.
        if (actualEffect == "understitial-mini") {
            // The container is stretched to full width, and its height is the placement's dp
            // height converted to pixels.
            runOnUiThread {
                val container = adViewContainer
                if (container != null) {
                    SizeManager.updateSize(
                        container,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DisplayUtil.dpToPx(viewHeight, context)
                    )
                }
            }
            // Old scroll listeners on a RecyclerView anchor are cleared so the new handler does
            // not stack on top of earlier ones.
            if (anchorView is RecyclerView) {
                (anchorView as RecyclerView).clearOnScrollListeners()
            }
            // understitialFlag is passed as the handler's existing-understitial argument;
            // scrollOffsetsCopy is the same array as scrollOffsets, not a copy.
            val existingUnderstitial = understitialFlag
            val scrollOffsetsCopy = scrollOffsets
            when {
                adViewContainer != null && anchorView != null -> {
                    val visxAdViewContainer = adViewContainer!!
                    val view = anchorView!!
                    val understitialHandler = UnderstitialHandler(
                        visxAdViewContainer,
                        view,
                        existingUnderstitial,
                        scrollOffsetsCopy
                    )
                    adViewContainer?.setUnderstitialHandler(understitialHandler)
                    // RecyclerView anchors work only with a Linear, Grid or StaggeredGrid layout
                    // manager. ListView, GridView, ScrollView and NestedScrollView each get their
                    // own init call, and any other anchor type is only logged remotely.
                    if (anchorView is RecyclerView) {
                        val rcView = anchorView as RecyclerView
                        val layoutManager = rcView.layoutManager
                        if (layoutManager is LinearLayoutManager || layoutManager is GridLayoutManager || layoutManager is StaggeredGridLayoutManager) {
                            understitialHandler.initRecyclerHandler(rcView, this)
                        } else { // Unhandled LayoutManager
                            VISXLog.log(
                                LogType.REMOTE_LOGGING,
                                UnderstitialHandler::class.java.simpleName,
                                "UnderstitialEffectFailed" + " : " + "Unhandled LayoutManager. Layout manager need to be of type LinearLayoutManager",
                                VisxLogLevel.NOTICE,
                                "layoutManagerError",
                                this
                            )
                        }
                    } else if (anchorView is ListView) {
                        val lsView = anchorView as ListView
                        understitialHandler.initListHandler(lsView, this)
                    } else if (anchorView is GridView) {
                        val gView = anchorView as GridView
                        understitialHandler.initGridHandler(gView, this)
                    } else if (anchorView is ScrollView) {
                        understitialHandler.initScroll(
                            this,
                            anchorView!!
                        )
                    } else if (anchorView is NestedScrollView) {
                        understitialHandler.initScroll(
                            this,
                            anchorView!!
                        )
                    } else { // Unsupported View type
                        VISXLog.log(
                            LogType.REMOTE_LOGGING,
                            UnderstitialHandler::class.java.simpleName,
                            "UnderstitialEffectFailed" + " : " + "Unsupported view type element. The supported type are RecyclerView and ScrollView. Please select one of these",
                            VisxLogLevel.NOTICE,
                            "viewTypeError",
                            this
                        )
                    }
                }
                else -> {
                    // Reached when the container or the anchor view is null; the effect is not set
                    // up and only a remote log entry is written.
                    VISXLog.log(
                        LogType.REMOTE_LOGGING,
                        UnderstitialHandler::class.java.simpleName,
                        "UnderstitialEffectFailed" + " : " + "Some required properties (context, visxAdViewContainer, viewElement or adCellLayout) have null value",
                        VisxLogLevel.NOTICE,
                        "parameterError",
                        this
                    )
                }
            }
        } else {
            UnderstitialHandler.stopUnderstitialOperation(this)
        }
    }

    // Notifies the listeners that the modal view was closed
    fun notifyModalClosed() {
        // Listeners are notified only when the container has a modal view callback. Interstitials
        // also report onInterstitialClosed to both the public and the internal tracker.
        if (adViewContainer?.modalViewCallback != null) {
            if (isInterstitial) {
                actionTracker.onInterstitialClosed()
                internalTracker.onInterstitialClosed()
            }
            actionTracker.onAdClosed()
            adViewContainer?.modalViewCallback?.onClosed()
        }
    }

    /**
     * The effect in force, always one of the normalised names produced by setEffect.
     */
    var actualEffect = ""

    // Set effect for visibility
    fun setEffect(effect: String) {
        // Incoming names map onto a small set. For example, "zoom" becomes "understitial-mini",
        // "inlineToSticky" becomes "none" with inline-to-sticky enabled, and "fullscreenOverlay"
        // becomes "fullscreen-overlay" only for fullscreen or interstitial placements, otherwise
        // "none".
        actualEffect = when (effect) {
            "inlineToSticky" -> {
                isInlineToSticky = true
                "none"
            }
            "sticky" -> {
                isStickyEnabled = true
                "sticky"
            }
            "zoomToSticky", "understitialMiniToSticky" -> {
                isInlineToSticky = true
                hasUnderstitialEffect = true
                "understitial-mini"
            }
            "understitial-mini", "zoom", "understitial", "understitialMini" -> {
                hasUnderstitialEffect = true
                "understitial-mini"
            }
            "fullscreen-overlay", "fullscreenOverlay" -> if (isFullscreen || isInterstitial) "fullscreen-overlay" else "none"
            else -> "none"
        }
        // The chosen effect is recorded in jsonEnv and the internal tracker, and pushed to the
        // creative only when a container exists.
        jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualEffect", actualEffect)
        internalTracker.onEffectChange(actualEffect)
        if (adViewContainer != null) {
            adView?.injectJavascript("mraid.initPlacementEffect('" + (if (actualEffect.isEmpty()) "none" else actualEffect) + "');")
        }
    }

    var understitialActive = false
    /**
     * Cleared by the first scheduleRequest, so the refresh reset for inline placements runs only
     * on later requests.
     */
    var isFirstLoad = true
    var isStickyEnabled = false
    var understitialFlag = false
    /**
     * While false, scheduleRequest returns immediately and no ad request is posted.
     */
    var adRequestEnabled = false

    fun getActivity(): Activity? {
        // A context that is not an Activity makes this cast throw ClassCastException.
        return context as Activity?
    }

    override fun getAdContainer(): View {
        // Falls back to a new empty View when no wrapper exists, so callers always receive a
        // non-null view.
        return containerWrapper ?: View(context)
    }

    fun getVisxAdViewContainer(): VisxAdViewContainer? {
        return adViewContainer
    }

    var advertiserId = ""

    var appSetId = ""

    var firstPartyID = ""

    var advertisingLabel = ""

    var platform = Platform.ANDROID_VIEW

    /**
     * Returns the most appropriate / relevant advertising ID available
     */
    val preferredId: String
        get() {
            // The priority is advertiser ID, then first-party ID, then App Set ID. With
            // advertiserId empty and firstPartyID set, the first-party ID is returned even if
            // appSetId is also set.
            return if (advertiserId.isNotEmpty()) {
                advertiserId
            } else if (firstPartyID.isNotEmpty()) {
                firstPartyID
            } else {
                appSetId
            }
        }

    fun getDensity(): Float {
        return context.resources.displayMetrics.density
    }

    /**
     * Build init script inserted at the beginning of ad
     */
    fun buildInitScript(): String {
        // Screen size rather than view size feeds the expand properties, which this method stores
        // on the manager as a side effect.
        val actualSize = DisplayUtil.getScreenSize(context)
        val width = DisplayUtil.pxToDp(actualSize.width, context)
        val height = DisplayUtil.pxToDp(actualSize.height, context)
        expandProperties = MraidProperties.ExpandProperties(width, height, false)
        val castViews = adView
        // Each script fragment below is built only when adView exists, and all of them are
        // concatenated in this fixed order at the end.
        val castId = if (castViews != null) {
            val idToUse = preferredId
            "window.MRAID_ENV = {version: '3.0', sdk: 'VISX SDK', sdkVersion: 'null', appId: 'com.zendelia.visx.sdk', ifa: '" + idToUse + "', limitAdTracking: " + limitAdTracking + "};"
        } else null
        val castState = if (castViews != null) {
            "mraid.setState('" + MraidProperties.State.LOADING + "');"
        } else null

        val castAbsSize = if (castViews != null) "non_mraid.setAbsSize('" + actualSize.width + "','" + actualSize.height + "');" else null

        val castDensity = if (castViews != null) {
            // Density stays 1 unless DisplayUtil.isContextApplicationContext accepts the context;
            // otherwise a warning is logged and 1 is sent.
            var density = 1f
            if (DisplayUtil.isContextApplicationContext(context)) {
                density = context.resources.displayMetrics.density
            } else {
                DisplayUtil.warnContextNotApplicationContext("getDensity")
            }
            "mraid.setDensity('$density');"
        } else null

        val castStickyDimensions = if (castViews != null) {
            // The sticky height is sent first and the width second.
            val height = castViews.managerReference.get()?.stickyHandler?.stickyProperties?.height
            val width = castViews.managerReference.get()?.stickyHandler?.stickyProperties?.width
            val offsetX = castViews.managerReference.get()?.stickyHandler?.stickyProperties?.offsetX
            val offsetY = castViews.managerReference.get()?.stickyHandler?.stickyProperties?.offsetY
            val gravity = castViews.managerReference.get()?.stickyHandler?.stickyProperties?.gravityDirection
            "mraid.setDefaultStickyProperties('$height','$width','$offsetX','$offsetY','$gravity');"
        } else null

        // For example, viewWidth 320 and viewHeight 50 give initPlacementDimensions(320, 50, 320,
        // 50). If either value is 1 or less, the container's current width and height are sent as
        // the last two arguments.
        val castPlacementDims = if (castViews != null) {
            val castWidth = viewWidth.toString()
            val castHeight = viewHeight.toString()
            val castDefWidth = adViewContainer?.width.toString()
            val castDefHeight = adViewContainer?.height.toString()

            if (Convert.toInt(castHeight) > 1 && Convert.toInt(castWidth) > 1) {
                "mraid.initPlacementDimensions(" + castWidth + ", " + castHeight + ", " + castWidth + ", " + castHeight + ");"
            } else {
                "mraid.initPlacementDimensions(" + castWidth + ", " + castHeight + ", " + castDefWidth + ", " + castDefHeight + ");"
            }
        } else null

        val castEffect = if (castViews != null) {
            val effect = actualEffect
            "mraid.initPlacementEffect('" + (if (effect.isEmpty()) "none" else effect) + "');"
        } else null

        val castVisxPlacementType = if (castViews != null) {
            // The reported placement type depends only on isInterstitial, not on the placementType
            // field.
            val placementType = if (isInterstitial) "interstitial" else "inline"
            "internal.setPlacementType('$placementType');"
        } else null

        // Uses the screen width and height in dp from the top of the method, the same values
        // stored in expandProperties.
        val castExpandProperties = if (castViews != null) "internal.setExpandProperties($width,$height, false);" else null

        val castNativeFeature = if (castViews != null) {
            val features = NativeFeatureUtil.getFeatureSupport(context)
            "internal.setFeatureSupport(" + JSONObject(features) + ");"
        } else null

        val castIsMediationAdView = if (castViews != null) "mraid.setIsMediationAdView($isMediation);" else null

        val castIsUniversalAd: String? = if (castViews != null) "mraid.setIsUniversalAd($isUniversalAd);" else null

        val castCurrentAppOrientationAndFrozen = if (castViews != null) {
            // The second value is "0" when system auto-rotate is on, and "1" when it is off or the
            // setting is missing, which defaults to 0.
            val currentOrientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
            val frozenOrientation =
                if (Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) "0" else "1"
            "mraid.setCurrentAppOrientation('$currentOrientation', '$frozenOrientation');"
        } else null

        val castScrollHandler = if (castViews != null) {
            // The creative is allowed to use scroll events only when the anchor is one of these
            // scrolling view types.
            val canUseAnchor = anchorView is ScrollView || anchorView is NestedScrollView || anchorView is RecyclerView || anchorView is VisxAppCompatScrollView
            "mraid.setCanUseOnScrollEvent($canUseAnchor);"
        } else null

        return castId +
            castState +
            castAbsSize +
            castDensity +
            castStickyDimensions +
            castPlacementDims +
            castEffect +
            castVisxPlacementType +
            castExpandProperties +
            castNativeFeature +
            castIsMediationAdView +
            castIsUniversalAd +
            castCurrentAppOrientationAndFrozen +
            castScrollHandler
    }

    /**
     * The ad web view, recreated by initAdView and set to null by destroyAdViews.
     */
    var adView: VisxAdView? = null
    var containerWrapper: VisxContainerWrapperView? = null
    var adViewContainer: VisxAdViewContainer? = null

    var mraidState = MraidProperties.State.LOADING

    /**
     * Placement height in dp, converted to pixels wherever it is applied to views; viewWidth below
     * follows the same rule.
     */
    var viewHeight = 0

    var viewWidth = 0

    // Properties
    var sizeFactorB = 0
    var sizeFactorA = 0
    var heightRatio = 0
    /**
     * aspectRatio and heightRatio are used by setupAdView to derive the height of a
     * portrait-shaped placement from its width.
     */
    var aspectRatio = 0

    var expandProperties: MraidProperties.ExpandProperties? = null

    @Throws(JSONException::class)
    fun setupAdView() {
        // In interstitial mode, the orientation handler is switched over before loading starts.
        if (this.isInterstitial) {
            orientationHandler?.isInterstitialMode = true
        }
        internalTracker.onAdLoadingStarted(this)
        // The view is detached, then reloaded or created, then re-added below, so it ends up
        // attached exactly once.
        adView?.let { adViewContainer?.removeView(it) }
        if (adView != null) {
            adView!!.reload()
        } else {
            adView = VisxAdView(context, javaScriptBridge, this)
        }
        // setupCloseButton uses this id as the close region's anchorViewId.
        adView?.id = 50
        // Handles the first touch only: the listener removes itself, stops the creative's duration
        // timer if defined, and returns false so the touch still reaches the web view.
        adView?.setOnTouchListener { _, _ ->
            adView?.setOnTouchListener(null)
            adView?.injectJavascript("if (non_mraid.stopDurationTimer) { non_mraid.stopDurationTimer(); }")
            false
        }
        adViewContainer?.addCustomView(adView)
        javaScriptBridge.deactivateAlertData()
        adView?.isClickable = true
        // The OM SDK script is injected into the markup before loading, and the result replaces
        // the stored markup.
        markup = OMSDKUtil.injectOMSDK(this, markup)
        // A separate WebView is created only to read the default user agent for the log line
        // below.
        val webSettings = WebView(context).settings
        val userAgent = webSettings.userAgentString
        // The markup is loaded with a fixed base URL, so relative URLs in the creative resolve
        // against that host.
        adView?.loadDataWithBaseURL("https://mobile-sdk-android.adserver.example", markup, "text/html", "utf-8", null)
        VISXLog.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            this@VisxAdSDKManager::class.java.simpleName,
            "WebViewDidInit" + " URL: " + "https://mobile-sdk-android.adserver.example" + " UserAgent: " + userAgent,
            VisxLogLevel.DEBUG,
            "setupAdView",
            this
        )
        // The clients are set again after loading starts, replacing those installed in initAdView
        // with fresh instances.
        adView?.setWebViewClient(CustomWebViewClient(this))
        adView?.setWebChromeClient(CustomWebChromeClient(this))
        this.setupCloseButton()
        // Keeps the height in the ratio of the creative when it exceeds the width
        if (viewHeight > viewWidth) {
            viewHeight = Math.ceil(viewWidth.toDouble() / aspectRatio.toDouble() * heightRatio).toInt()
        }
        val width = DisplayUtil.dpToPx(viewWidth, context)
        val height = DisplayUtil.dpToPx(viewHeight, context)
        adSize = Size(width, height)
        val calculatedSize = JSONObject()
        calculatedSize.put("width", DisplayUtil.dpToPx(viewWidth, context).toDouble())
        calculatedSize.put("height", DisplayUtil.dpToPx(viewHeight, context).toDouble())
        // The pixel size is stored in jsonEnv as the creative's calculatedSize.
        jsonEnv.putJson(JSONEnv.Category.CREATIVE, "calculatedSize", calculatedSize)
        adViewContainer?.visibility = View.VISIBLE
        adView?.visibility = View.VISIBLE
        containerWrapper?.visibility = View.VISIBLE
        // The wrapper is set to wrap its content after the view and container are made visible.
        SizeManager.updateSize(containerWrapper, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The external label is shown only when enabled, not overridden through
        // setOverrideAdLabel, and non-empty; each other case only logs a warning.
        if (useExternalAdLabel) {
            if (!labelOverridden) {
                if (containerWrapper != null) {
                    if (advertisingLabel.length > 0) {
                        containerWrapper!!.showAdLabel(advertisingLabel)
                    } else {
                        Log.w("VISX_SDK --->", "External Advertising Label is empty, will be ignored")
                    }
                }
            } else {
                Log.w("VISX_SDK --->", "API or Creative is overriding Ad Label display")
            }
        }
        // For inline-to-sticky, the view's manager is added as an exposure listener so
        // onExposureChanged can later switch the ad into the sticky layout.
        if (isInlineToSticky) {
            val view = adView
            if (view != null && view.managerReference.get() != null) {
                view.exposureObservable.listeners.add(view.managerReference.get()!!)
            }
            stickyHandler = StickyHandler(this)
        }
        VISXLog.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            this@VisxAdSDKManager::class.java.simpleName,
            "AdViewInit" + " AdUnitID: " + adUnitId + " AdvertiserID: " + advertiserId,
            VisxLogLevel.DEBUG,
            "setupAdView",
            this
        )
    }

    // Schedules a new server request for this ad unit
    fun scheduleRequest() {
        // Nothing is scheduled until ad requests are enabled.
        if (!adRequestEnabled) {
            return
        }
        // On refreshes of inline placements, the previous ad's effect, understitial scrolling,
        // manual timer and vertical offset are reset, and the width is re-read from the anchor
        // view.
        if (isInlineAllowed && !isFirstLoad) {
            setEffect("none")
            viewWidth = DisplayUtil.pxToDp(DisplayUtil.getSize(context, anchorView).width(), context)
            UnderstitialHandler.stopUnderstitialOperation(this)
            manualUnderstitialHandler?.timer?.cancel()
            adView?.y = 0.0f
        } else {
            isFirstLoad = false
        }
        // Any pending request task is removed before a new one is posted, so at most one request
        // from this manager waits in the queue.
        mainHandler.removeMessages(0)
        if (serverRequestTask != null) {
            mainHandler.removeCallbacks(serverRequestTask!!)
        }
        serverRequestTask = ServerRequestTask(this)
        mainHandler.post(serverRequestTask!!)
        requestState = 1
        // The orientation handler updated here is the one currently held; initAdView creates its
        // new handler only after this call returns.
        orientationHandler?.update()
    }

    /**
     * Destroys the companion handler of the JavaScript bridge
     */
    fun destroyCompanion() {
        // The companion handler is destroyed and detached from the bridge; calling this again with
        // no handler does nothing.
        val handler = javaScriptBridge.companionHandler
        if (handler != null) {
            handler.destroy()
            javaScriptBridge.companionHandler = null
        }
    }

    fun destroyAdViews() {
        // Teardown runs on the UI thread: the bridge first, then the container's children, then
        // the web view, then the wrapper with its brand and label web views.
        runOnUiThread {
            javaScriptBridge.destroy()
            val container = adViewContainer
            if (container != null) {
                container.removeAllViews()
                adViewContainer?.visibility = View.GONE
            }
            val view = adView
            if (view != null) {
                // The manager is removed from the view's exposure listeners so sticky logic stops
                // reacting to this view.
                if (view.managerReference.get() != null) {
                    view.exposureObservable.listeners.remove(view.managerReference.get()!!)
                }
                adView?.visibility = View.GONE
                // Loading a blank page before destroy replaces the ad content while the view still
                // exists.
                adView?.loadUrl("about:blank")
                adView?.destroy()
                adView = null
            }
            val wrapper = containerWrapper
            if (wrapper != null) {
                wrapper.brandWebView?.destroy()
                wrapper.labelWebView?.destroy()
                containerWrapper?.removeAllViews()
                containerWrapper?.visibility = View.GONE
                containerWrapper = null
            }
        }
    }

    /**
     * Sets the advertiser ID to associate with this View.
     * @param id The ID / name of the advertiser
     */
    fun setAdvertiserId(id: String?) {
        // A null ID is stored as an empty string, which makes preferredId fall through to the
        // other IDs.
        advertiserId = id ?: ""
        jsonEnv.put(JSONEnv.Category.USER, "id", advertiserId)
    }

    /**
     * Sets the brand markup to be displayed alongside this View.
     * @param brandMarkupHTML The HTML code to be displayed as Brand Markup
     */
    fun setBrandMarkup(brandMarkupHTML: String) {
        // Brand markup is shown only for inline-capable, non-interstitial placements.
        if (!isInlineAllowed || isInterstitial) {
            return
        }
        runOnUiThread { containerWrapper?.showBrandMarkup(brandMarkupHTML) }
    }

    /**
     * Sets the external Ad Label for mediated AdView
     * @param adLabelText HTML Code with Ad Label details
     */
    fun setOverrideAdLabel(adLabelText: String?) {
        if (!isInlineAllowed || isInterstitial || adLabelText == null) {
            return
        }
        // Marks the label as overridden, which makes setupAdView skip the external advertising
        // label.
        labelOverridden = true
        runOnUiThread { containerWrapper?.showAdLabel(adLabelText) }
    }

    /**
     * Runs [Runnable] on the UI thread of the Activity this manager was created with
     */
    fun runOnUiThread(action: Runnable?) {
        // When both are present, the action is queued on the Activity's UI thread through
        // getActivity; otherwise only a remote warning is logged.
        if (context != null && action != null) {
            getActivity()?.runOnUiThread(action)
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                VisxAdSDKManager::class.java.simpleName,
                "UIThreadNullException" + " : " + "Context and/or Runnable null",
                VisxLogLevel.WARNING,
                "runOnUiThread",
                this
            )
        }
    }

    override fun onExposureChanged(exposure: Double) {
        // Reacts only in sticky or inline-to-sticky mode, and only when both the sticky offsetY
        // and gravity are "auto".
        if (isStickyEnabled || isInlineToSticky) {
            val handler = stickyHandler
            if (handler != null && handler.stickyProperties.offsetY == "auto" && handler.stickyProperties.gravityDirection == "auto") {
                // For example, an exposure of 100 marks the ad as fully visible. A later exposure
                // of 30 with a sticky height of 50 then triggers sticky mode, once, because
                // isStickyActive is set.
                if (exposure >= 99.0) {
                    handler.wasFullyVisible = true
                }
                if (handler.wasFullyVisible && exposure <= handler.stickyProperties.height!! && !handler.isStickyActive) {
                    handler.isStickyActive = true
                    val manager = handler.manager
                    var position = "bottom"
                    // With an understitial effect, the position is measured in dp against the
                    // anchor view's rect; a negative y means the ad sits above it, so sticky goes
                    // to the top.
                    if (manager.hasUnderstitialEffect) {
                        val point = Point(0, 0)
                        val rect = DisplayUtil.getSize(manager.context, manager.anchorView)
                        val location = IntArray(2)
                        manager.containerWrapper?.getLocationOnScreen(location)
                        point.x = DisplayUtil.pxToDp(location[0] - rect.left, manager.context)
                        point.y = DisplayUtil.pxToDp(location[1] - rect.top, manager.context)
                        if (point.y < 0) {
                            position = "top"
                        }
                    } else if (DisplayUtil.getAdPosition(manager).y < 0) {
                        position = "top"
                    }
                    handler.stickyPosition = position
                    val stickyManager = handler.manager
                    // Interstitials never go sticky. Otherwise the companion, brand markup and ad
                    // label are cleared before showSticky, and only when the original parent,
                    // sticky layout and placeholder all exist.
                    if (!stickyManager.isInterstitial) {
                        stickyManager.actionTracker.stickyAdOpened(handler.manager)
                        handler.manager.destroyCompanion()
                        if (handler.originalParent != null && handler.stickyLayout != null && handler.placeholderView != null) {
                            handler.manager.setBrandMarkup("")
                            handler.manager.setOverrideAdLabel("")
                            handler.showSticky()
                        } else {
                            handler.logError(
                                "Some or all parameters for initializing Inline to Sticky are null",
                                "initInlineToSticky"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses the video element of the ad
     */
    override fun pause() {
        // The script plays a paused video before pausing it, so any video found ends up paused.
        adView?.injectJavascript("var vid = document.querySelector('video');if(vid) {if(vid.paused) {vid.play();} vid.pause();}")
    }

    /**
     * Does nothing.
     */
    override fun resume() {}

    /**
     * Check if the current view is allowed in sticky area
     *
     * @see StickyHandler
     * @return true if the current view is allowed in sticky area
     */
    fun isInlineToSticky(): Boolean {
        return isInlineToSticky
    }

    override fun showModalInterstitial() {
        // A failed load is reported with code 202 and no modal is shown.
        if (loadFailed) {
            val msg = "Interstitial with $adUnitId failed to load, modal view will not be displayed"
            VISXLog.logError(msg)
            actionTracker.onAdLoadingFailed(this, msg, 202, true)
        } else {
            val handler = backfillingHandler
            // A backfilling mediation adapter, if present, shows its own ad instead of the
            // interstitial activity.
            if (handler != null) {
                handler.adapter?.show()
            } else {
                // The container is registered under the ad unit ID, and the intent carries the
                // same ID under ad_unit_id_key.
                adViewContainers[adUnitId] = adViewContainer
                isInterstitial = true
                placementType = PlacementType.INTERSTITIAL
                setupCloseButton()
                CloseHandler.showCloseButton(this, true)
                val intent = Intent(context, VisxInterstitialActivity::class.java)
                intent.putExtra("ad_unit_id_key", adUnitId)
                intent.putExtra("color_key", backgroundColor)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val startIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                try {
                    // If the hosting Activity is already finishing,
                    // VisxInterstitialActivity.handleFinishing is called instead of starting the
                    // activity; any exception is logged remotely.
                    if ((context as Activity).isFinishing) {
                        VisxInterstitialActivity.handleFinishing(this)
                    } else {
                        context.startActivity(startIntent)
                    }
                } catch (e: Exception) {
                    val stackTraceString = Log.getStackTraceString(e)
                    VISXLog.log(
                        LogType.REMOTE_ERROR,
                        "VisxInterstitialActivity",
                        "InterstitialFailed : " + stackTraceString,
                        VisxLogLevel.ERROR,
                        "start",
                        this
                    )
                }
            }
        }
    }

    /**
     * Creates the close region if needed and positions it over the ad view
     */
    fun setupCloseButton() {
        // The close region is created once per manager and never after stop; its click clears the
        // focused element, closes via the bridge and notifies listeners.
        if (closeEventRegion == null && !isStopped) {
            val region = CloseEventRegion(context)
            closeEventRegion = region
            region.setOnClickListener {
                adView?.setFocusedElementType("")
                javaScriptBridge.close()
                notifyModalClosed()
            }
        }
        // Added to the container only when detached, so repeated calls do not add it twice.
        if (closeEventRegion?.parent == null) {
            adViewContainer?.addCustomView(closeEventRegion)
        }
        CloseHandler.initCloseButton(this, isInterstitial)
        val region = closeEventRegion
        val view = adView
        if (region != null && view != null) {
            // Positioned relative to the ad view's id with the current screen density; if either
            // object is missing, only an error is logged.
            region.anchorViewId = view.id
            region.density = getDensity()
            region.updatePosition()
        } else {
            VISXLog.log(
                LogType.REMOTE_ERROR,
                "CloseHandler",
                "CloseButtonFailed" + " : " + "CloseEventRegion and/or VisxAdView is null. Close button position not set",
                VisxLogLevel.ERROR,
                "setCloseButtonPosition",
                this
            )
        }
        if (isInterstitial) {
            CloseHandler.showCloseButton(this, true)
        }
    }

    /**
     * Requests a server request to be sent through the ServerRequestTask to display an ad in
     * the VisxAdViewContainer for this ad unit
     */
    @Synchronized
    @Throws(PackageManager.NameNotFoundException::class)
    fun sendAdRequest() {
        // Encode the keys of the extra parameters
        val params = HashMap<String, String>()
        // Entries with a null or empty key or value are dropped; keys are URL-encoded here, values
        // later when the query is built, and an encoding failure keeps the raw key.
        for ((key, value) in extraParams) {
            if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
                var keyOut: String = key
                try {
                    keyOut = URLEncoder.encode(key, "UTF-8")
                } catch (ignored: UnsupportedEncodingException) {
                }
                params[keyOut] = value
            }
        }

        // Set up parameters for ad request
        val paramMap = HashMap<String, String?>()
        // The shared targeting instance is created on first use and its targeting string is reset
        // for each request.
        if (VISXAdTargeting.instance == null) {
            VISXAdTargeting.instance = VISXAdTargeting()
        }
        VISXAdTargeting.targetingString = ""
        paramMap.putAll(VISXAdTargeting.instance?.getTargetingParameters(this)!!)
        paramMap["auid"] = adUnitId
        // Extra parameters are added last, so one named auid overrides the ad unit ID, and auid
        // itself overrides a targeting parameter of that name.
        paramMap.putAll(params)
        VISXLog.log(
            LogType.REMOTE_LOGGING,
            VisxAdSDKManager::class.java.simpleName,
            "Ad Request Ready with paramMap: $paramMap",
            VisxLogLevel.DEBUG,
            "sendAsync()",
            this
        )
        // Send the ad request as GET with the parameters in the query
        val networkManager = BaseNetworkManager(this)
        // The response goes to a VISXAdUnitIDResponseHandler created for this manager.
        val connection = HttpConnection(BaseNetworkManager.VISXAdUnitIDResponseHandler(networkManager.manager))
        val builder = StringBuilder("https://t.adserver.example/adj")
        if (paramMap.isNotEmpty()) {
            builder.append("?")
            // The separator is skipped after the last key. For example, entries auid=1 and a=b
            // produce "?auid=1&a=b", in HashMap iteration order.
            var i = 0
            for (key in paramMap.keys) {
                var value = paramMap[key]
                builder.append(key)
                builder.append("=")
                if (value != null) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8")
                    } catch (ignored: UnsupportedEncodingException) {
                    }
                    builder.append(value)
                }
                if (i != paramMap.size - 1) {
                    builder.append("&")
                }
                i++
            }
        }
        // A GET request carries no body; all data is in the query string.
        connection.hasBody = false
        connection.execute(HttpConnection.HttpMethod.GET, builder.toString(), null)
        internalTracker.onAdRequestStarted(networkManager.manager)
    }

    /**
     * Set the AnchorView for this
     * @param anAnchorView Anchor item for the AdWrapper
     */
    fun setAnchorView(anAnchorView: View?) {
        // Only scrolling anchor types are stored. A null argument fails every type check as well,
        // so it also takes this branch and leaves anchorView unchanged.
        if (anAnchorView !is ScrollView && anAnchorView !is RecyclerView && anAnchorView !is NestedScrollView
            && anAnchorView !is ListView && anAnchorView !is GridView
        ) {
            Log.w(
                "VISX_SDK --->",
                "AnchorView is not of type ScrollView, RecyclerView, NestedScrollView or ListView. Automatic search for anchor view activated"
            )
            AnchorViewUtil.findAnchorView(getAdContainer())
        } else {
            anchorView = anAnchorView
        }
    }

    override fun stop() {
        // Expiry is disabled, and isStopped blocks future close-region creation.
        ExpirationTimeoutUtil.secondsToExpire = -1
        isStopped = true
        // The volume observer is unregistered and MediaVolumeHelper's shared handler is cleared
        // while holding this manager's lock.
        synchronized(this@VisxAdSDKManager) {
            if (context != null && volumeObserver != null) {
                val observer = volumeObserver
                if (observer != null) {
                    try {
                        context.applicationContext.contentResolver
                            .unregisterContentObserver(observer)
                    } catch (e: Exception) {
                        Log.v(
                            "MediaVolumeHelper",
                            e.message.toString()
                        )
                    }
                }
                if (MediaVolumeHelper.handler != null) {
                    MediaVolumeHelper.handler!!.removeCallbacksAndMessages(null)
                    MediaVolumeHelper.handler = null
                }
                volumeObserver = null
            }
        }
        // Clearing the main handler runs only when a request task exists;
        // removeCallbacksAndMessages(null) then drops everything queued on it.
        if (serverRequestTask != null) {
            mainHandler.removeCallbacks(serverRequestTask!!)
            mainHandler.removeMessages(0)
            mainHandler.removeCallbacksAndMessages(null)
            serverRequestTask = null
        }
        if (workHandler != null) {
            workHandler!!.removeCallbacksAndMessages(null)
            workHandler = null
        }
        stopOMSDKSession()

        // Releases the audio focus handler
        audioFocusHandler?.let {
            // Audio focus is restored before the handler is released.
            it.restoreAudioFocus()
            audioFocusHandler = null
        }

        // The backfilling adapter is destroyed and detached before the handler itself is dropped.
        backfillingHandler?.let {
            it.adapter?.let {
                it.destroy()
                backfillingHandler!!.adapter = null
            }
            backfillingHandler = null
        }
        destroyAdViews()
        adViewCache.clear()

        VISXLog.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            this@VisxAdSDKManager::class.java.simpleName,
            "WebViewDidDeinit",
            VisxLogLevel.DEBUG,
            "logDeinit",
            this
        )
        VISXLog.log(
            LogType.CONSOLE_REMOTE_LOGGING,
            this@VisxAdSDKManager::class.java.simpleName,
            "AdViewDeinit" + " AdUnitID: " + adUnitId + " AdvertiserID: " + advertiserId,
            VisxLogLevel.DEBUG,
            "logDeinit",
            this
        )
        // The bridge handler's pending-runnable markers are set to -1 and its effect state to
        // "none".
        javaScriptBridge.handler.postLoadedRunnableExecutable = -1
        javaScriptBridge.handler.postExpandedRunnableExecutable = -1
        javaScriptBridge.handler.effectState = "none"

        if (manualUnderstitialHandler != null) {
            manualUnderstitialHandler!!.timer?.cancel()
            manualUnderstitialHandler = null
        }
        // These registries are reached through the UnderstitialHandler class, so they are cleared
        // for every manager, not only this one.
        UnderstitialHandler.scrollRegisteredViews.clear()
        UnderstitialHandler.scrollRegisteredViewsRecycler.clear()
        UnderstitialHandler.scrollRegisteredViewsList.clear()
        UnderstitialHandler.scrollRegisteredViewsGrid.clear()
        UnderstitialHandler.stopUnderstitialOperation(this)
        if (anchorView != null) {
            if (anchorView is RecyclerView) {
                (anchorView as RecyclerView).clearOnScrollListeners()
            }
            // Scroll listeners on a RecyclerView anchor are cleared before setAnchorView is called
            // with null.
            setAnchorView(null)
        }

        // The sticky handler is destroyed last, after the views it may have moved are gone.
        stickyHandler?.destroy()
    }
}

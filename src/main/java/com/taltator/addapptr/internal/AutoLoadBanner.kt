/*
 * Lets one banner placement load banners by itself through a banner cache and show a fresh one at
 * a fixed interval while its activity is resumed. A three-value loading state drives everything:
 * setLoadingState stores it and updateLoadingState runs the matching switch method, which creates
 * or reuses the cache, pauses it, or removes the reload timer. Ads reach the subclass through
 * consumeFromCache, which takes one banner from the cache, passes it to presentAd and reports
 * success, or reports no ad and waits for the cache's load callbacks. Statistics, impression and
 * display callbacks are passed on with this object in place of the cache's placement.
 */
package com.taltator.addapptr.internal

import android.app.Activity
import android.util.Log

import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitImpression
import com.taltator.addapptr.AdDisplayListener
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.BannerCacheConfiguration
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerRequestDelegate
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.ImpressionListener
import com.taltator.addapptr.InfeedBannerPlacementListener
import com.taltator.addapptr.NoAdListener
import com.taltator.addapptr.Placement
import com.taltator.addapptr.internal.config.Config
import com.taltator.addapptr.internal.config.PlacementConfig
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.Timer

internal abstract class AutoLoadBanner(
    val placementName: String,
    val size: BannerSize
) : Placement, BannerCacheInternalDelegate, BannerRequestDelegate, InfeedBannerPlacementListener,
    ImpressionListener,
    AATKit.StatisticsListener,
    InternalPlacement {

    /**
     * Changed only through setLoadingState, so every change at once runs the transition that
     * matches the new value.
     */
    private var loadingState: LoadingState = LoadingState.IDLE

    override var statisticsListener: AATKit.StatisticsListener? = null
    var impressionListener: ImpressionListener? = null

    internal var displayListener: AdDisplayListener? = null

    internal var noAdListener: NoAdListener? = null

    var config: Config? = null

    var selectedConfig: PlacementConfig? = null

    var targetingInfo: Map<String, List<String>>? = null

    /**
     * The setter pushes the options into an existing cache, and prepareBannerCache applies them
     * when it creates one, so setting them before or after cache creation both reach the cache.
     */
    var collapsibleBannerOptions: CollapsibleBannerOptions? = null
        set(collapsibleBannerConfig) {
            field = collapsibleBannerConfig
            bannerCache?.setCollapsibleBannerOptions(collapsibleBannerConfig)
        }

    var contentTargetingUrl: String? = null

    var multiContentTargetingUrls: List<String>? = null

    /**
     * Created on the first switch to autoreloading and cleared by destroy; every use is null-safe,
     * so calls made while it is null do nothing.
     */
    var bannerCache: BannerCacheImplementation? = null

    /**
     * `true` once the listener has been notified about the result of the first load
     */
    private var didNotifyWithFirstLoad = false

    /**
     * Set by onResume and onPause; startAutoReload and resumeCache both refuse to proceed while it
     * is false.
     */
    override var isActivityResumed = false

    /**
     * True after a consume found the cache empty or autoreloading started with no cached ad;
     * bannerAdLoaded consumes at once only while this is true.
     */
    private var isAwaitingAd = false

    private val bannerCacheRetryInterval = 4

    private var autoReloadTimer: Timer? = null

    /**
     * Milliseconds, as the division by 1000 in the log shows; the default is 30 s. It is raised to
     * at least AUTORELOAD_INTERVAL_MIN in startAutoReload and when a config brings a refresh time,
     * e.g. a refreshTime of 5000 becomes 10000.
     */
    var autoReloadIntervals: Long = 30000L
        private set

    /**
     * Requires a cache whose placement is a Placement; otherwise it logs and returns without
     * notifying anyone. On an empty cache it reports no ad and sets isAwaitingAd so the next
     * bannerAdLoaded retries; on success it shows the ad before notifying.
     */
    private fun consumeFromCache() {
        val bannerPlacement = bannerCache?.bannerPlacement as? Placement

        if (bannerPlacement == null) {
            Logger.e(this, "Banner cache for placement $placementName has no placement")
            return
        }

        val layout = bannerCache?.consume(false, true)
        if (layout == null) {
            Logger.v(this, "Trying to consume a banner for placement $placementName ad but the cache is empty")
            notifyListenerWithFailedLoad()
            isAwaitingAd = true
        } else {
            Logger.v(this, "Consumed banner ad for placement $placementName")
            isAwaitingAd = false
            presentAd(layout)
            notifyListenerWithSuccessfulLoad(bannerPlacement, layout)
        }
    }

    private fun notifyListenerWithFailedLoad() {
        Logger.v(this, "Failed to load ad for placement $placementName")

        Logger.d(this, "Calling no ad listener method: onNoAd($this)")
        noAdListener?.onNoAd(this)
    }

    private fun prepareBannerCache() {
        if (bannerCache != null) {
            Logger.v(this, "Will reuse the current banner cache for placement $placementName")
            return
        }

        Logger.v(this, "Creating new banner cache for placement $placementName")

        // MultipleSizes gets the multi-size configs handler and every other size the single one.
        // If creation returns null, the registrations below are all skipped.
        bannerCache = PlacementBuilder.createBannerCacheForAutoLoad(
            placementConfiguration = prepareBannerCacheConfiguration(),
            placementData = InfeedPlacementData(
                configsHandler = if (size == BannerSize.MultipleSizes) {
                    AutoLoadMultiSizeConfigsHandler()
                } else {
                    AutoLoadConfigsHandler()
                },
                bannerSize = size,
                shouldObeySizeOrigins = true
            ),
            recreateCache = false
        )?.apply {
            setCollapsibleBannerOptions(collapsibleBannerOptions)
        }
        // Routes the cache's statistics, impression and placement events back to this object,
        // which forwards them to its own listeners.
        bannerCache?.setStatisticsListener(this)
        bannerCache?.setImpressionListener(this)
        bannerCache?.bannerPlacement?.setListener(this)
        bannerCache?.applyPlacementConfig(selectedConfig)

        // A config delivered through distributeAdConfigsWithSize before the cache existed is
        // stored in config and replayed here.
        config?.let {
            bannerCache?.distributeAdConfigsWithSize(it)
        }
        bannerCache?.configsFinishedDownloading()
    }

    /**
     * The cache is resumed only when the activity is marked resumed and the ad controller provides
     * an activity; otherwise it stays as it is.
     */
    private fun resumeCache() {
        val activity = AATKit.getAdController()?.activity
        if (isActivityResumed && activity != null) {
            bannerCache?.onResume(activity)
        } else if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Will not resume cache for placement $placementName, activity is paused")
        }
    }

    /**
     * Counts an ad space every time autoreloading starts, then shows a cached ad or marks one as
     * awaited. validateAutoReloadState starts the timer because the state is AUTORELOADING here,
     * and resuming the cache comes last.
     */
    private fun switchToAutoReloadState() {
        prepareBannerCache()
        bannerCache?.bannerPlacement?.countAdSpace()
        if (cacheHasAd) {
            Logger.v(this, "")
            consumeFromCache()
        } else {
            isAwaitingAd = true
        }
        validateAutoReloadState()
        resumeCache()
    }

    private fun updateLoadingState() {
        when (loadingState) {
            LoadingState.IDLE -> {
                Logger.v(this, "Placement $placementName switching to idle state")
                switchToIdleState()
            }
            LoadingState.AUTORELOADING -> {
                Logger.v(this, "Placement $placementName switching to autoreloading state")
                switchToAutoReloadState()
            }
            LoadingState.AUTORELOADING_PAUSED -> {
                Logger.v(this, "Placement $placementName switching to pause autoreload state.")
                switchToAutoReloadPausedState()
            }
        }
    }

    /**
     * Only a positive refreshTime replaces the interval; zero or negative keeps the current one. A
     * running timer keeps its old interval, and the new one is used when the next timer is created
     * after the current one fires.
     */
    override fun onConfigDownloaded(list: MutableList<PlacementConfig>?) {
        selectedConfig = PlacementConfigPicker.selectPlacementConfig(list, placementName)

        selectedConfig?.let {
            val refreshTimeInterval = it.refreshTime
            if (refreshTimeInterval > 0) {
                Logger.v(this, "Placement config refresh time for $placementName: $refreshTimeInterval")

                autoReloadIntervals = validateRefreshInterval(refreshTimeInterval)
            }
        }

        bannerCache?.applyPlacementConfig(selectedConfig)
    }

    /**
     * With a paused activity the request is stored as AUTORELOADING_PAUSED so onResume turns it
     * into AUTORELOADING; a second call while running is ignored with a warning.
     */
    fun startAutoReload() {
        if (!isPreparedForLoad) {
            Logger.v(this, "Activity is paused, autoreloading for placement $placementName will be started after onActivityResume call.")
            setLoadingState(LoadingState.AUTORELOADING_PAUSED)
            return
        }

        if (loadingState == LoadingState.AUTORELOADING) {
            Logger.w(this, "Cannot start autoreloading for placement $placementName, it is already started")
            return
        }

        autoReloadIntervals = validateRefreshInterval(autoReloadIntervals)
        Logger.v(this, "Will start autoreloading for placement $placementName with interval: ${autoReloadIntervals / 1000}")

        setLoadingState(LoadingState.AUTORELOADING)
    }

    private fun setLoadingState(loadingState: LoadingState) {
        this.loadingState = loadingState
        updateLoadingState()
    }

    /**
     * Each statistics callback passes this object instead of the placement argument, so listeners
     * see the autoload placement rather than the cache's inner placement.
     */
    override fun countedAdSpace(placement: Placement) {
        Logger.d(this, "Calling statistics listener method: countedAdSpace($this)")
        statisticsListener?.countedAdSpace(this)
    }

    override fun countedClick(placement: Placement, network: AdNetwork) {
        Logger.d(this, "Calling statistics listener method: countedClick($this, $network)")
        statisticsListener?.countedClick(this, network)
    }

    override fun countedDirectDealImpression(
        placement: Placement,
        network: AdNetwork
    ) {
        Logger.d(this, "Calling statistics listener method: countedDirectDealImpression($this, $network)")
        statisticsListener?.countedDirectDealImpression(this, network)
    }

    override fun countedImpression(placement: Placement, network: AdNetwork) {
        Logger.d(this, "Calling statistics listener method: countedImpression($this, $network)")
        statisticsListener?.countedImpression(this, network)
    }

    override fun countedMediationCycle(placement: Placement) {
        Logger.d(this, "Calling statistics listener method: countedMediationCycle($this)")
        statisticsListener?.countedMediationCycle(this)
    }

    override fun countedNimpression(placement: Placement, network: AdNetwork) {
        Logger.d(this, "Calling statistics listeneer method: countedNimpression($this, $network)")
        statisticsListener?.countedNimpression(this, network)
    }

    override fun countedRequest(placement: Placement, network: AdNetwork) {
        Logger.d(this, "Calling statistics listener method: countedRequest($this, $network)")
        statisticsListener?.countedRequest(this, network)
    }

    override fun countedResponse(placement: Placement, network: AdNetwork) {
        Logger.d(this, "Calling statistics listener method: countedResponse($this, $network)")
        statisticsListener?.countedResponse(this, network)
    }

    override fun countedVimpression(placement: Placement, network: AdNetwork) {
        Logger.d(this, "Calling statistics listener method: countedVimpression($this, $network)")
        statisticsListener?.countedVimpression(this, network)
    }

    override fun didCountImpression(placement: Placement, impression: AATKitImpression) {
        Logger.d(this, "Calling impression listener method: didCountImpression($this, $impression)")
        impressionListener?.didCountImpression(this, impression)
    }

    override fun onPauseForAd(placement: Placement) {
        Logger.d(this, "Calling ad display listener method: onPauseForAd($this)")
        displayListener?.onPauseForAd(this)
    }

    override fun onResumeAfterAd(placement: Placement) {
        Logger.d(this, "Calling ad display listener method: onResumeAfterAd($this)")
        displayListener?.onResumeAfterAd(this)
    }

    /**
     * Prefers the name of the cache's placement and falls back to placementName while no cache
     * exists.
     */
    override fun getName(): String {
        return bannerCache?.bannerPlacement?.name ?: placementName
    }

    /**
     * Yields Unit when there is no cache.
     */
    override fun configsFinishedDownloading() = bannerCache?.configsFinishedDownloading() ?: Unit

    /**
     * Only raises values, never lowers them: 3000 becomes 10000 with a warning, while 45000 is
     * returned unchanged.
     */
    private fun validateRefreshInterval(refreshInterval: Long): Long {
        var correctedReloadInterval = refreshInterval
        if (correctedReloadInterval < AUTORELOAD_INTERVAL_MIN) {
            Logger.w(this, "Set reload interval $refreshInterval is too low. Min allowed interval: " +
                    "${AUTORELOAD_INTERVAL_MIN / 1000}s will be used instead.")
            correctedReloadInterval = AUTORELOAD_INTERVAL_MIN
        }
        return correctedReloadInterval
    }

    override fun distributeAdConfigsWithSize(config: Config) {
        this.config = config
        bannerCache?.distributeAdConfigsWithSize(config)
    }

    /**
     * Only a failure before any load result is reported; firstBannerLoaded and bannerAdLoaded set
     * the flag too, so later failures stay silent. If the cache has no placement, the flag stays
     * false and a later failure can still notify.
     */
    override fun bannerAdFailedToLoad() {
        if (!didNotifyWithFirstLoad) {
            (bannerCache?.bannerPlacement as? Placement)?.let {
                // We will notify the listener only with the first failure, meaning on the first banner's
                // load
                didNotifyWithFirstLoad = true
                notifyListenerWithFailedLoad()
            } ?: Logger.e(this, "Banner cache for $placementName has no placement")
        }
    }

    /**
     * Destroys any earlier timer so only one exists. Each firing counts an ad space, consumes a
     * banner, and through validateAutoReloadState either schedules the next timer or goes idle.
     */
    private fun prepareAutoReloadConsumeTimer(autoReloadTime: Long) {
        autoReloadTimer?.destroy()
        autoReloadTimer = Timer(autoReloadTime, {
            Logger.v(this, "Placement $placementName auto-reload time passed. Consume banner if available.")
            bannerCache?.bannerPlacement?.countAdSpace()
            consumeFromCache()
            validateAutoReloadState()
        }, false, false)
        autoReloadTimer?.start()
    }

    /**
     * Disables caching an additional ad at start and registers this object as the cache's
     * delegate.
     */
    private fun prepareBannerCacheConfiguration(): BannerCacheConfiguration {
        return BannerCacheConfiguration(placementName, 1).apply {
            setShouldCacheAdditionalAdAtStart(false)
            setDelegate(this@AutoLoadBanner)
            requestConfiguration = prepareBannerRequest()
            retryInterval = bannerCacheRetryInterval
        }
    }

    /**
     * The targeting values are read when the cache is created; because prepareBannerCache reuses
     * an existing cache, reassigning these properties later does not change its request.
     */
    private fun prepareBannerRequest(): BannerRequest {
        return BannerRequest(this).apply {
            targetingInformation = targetingInfo
            contentTargetingUrl = this@AutoLoadBanner.contentTargetingUrl
            multiContentTargetingUrls = this@AutoLoadBanner.multiContentTargetingUrls
            bannerSizes = setOf(size)
        }
    }

    /**
     * Called after each consume; if autoreloading was stopped meanwhile, it goes idle, which
     * destroys the timer and pauses the cache.
     */
    private fun validateAutoReloadState() {
        if (loadingState != LoadingState.AUTORELOADING) {
            setLoadingState(LoadingState.IDLE)
        } else {
            prepareAutoReloadConsumeTimer(autoReloadIntervals)
        }
    }

    private val isPreparedForLoad: Boolean
        get() = isActivityResumed

    /**
     * Targeting is always allowed for every request and network.
     */
    override fun shouldUseTargeting(
        request: BannerRequest,
        network: AdNetwork?
    ): Boolean {
        return true
    }

    /**
     * False when no cache exists.
     */
    private val cacheHasAd: Boolean
        get() = bannerCache?.loadedBanners?.isNotEmpty() ?: false

    /**
     * Called by consumeFromCache before notifyListenerWithSuccessfulLoad.
     */
    internal abstract fun presentAd(layout: BannerPlacementLayout)

    internal abstract fun notifyListenerWithSuccessfulLoad(placement: Placement, layout: BannerPlacementLayout)

    /**
     * Consumes unconditionally, whatever the loading state, and marks the first result as
     * delivered so later failures are not reported.
     */
    override fun firstBannerLoaded() {
        didNotifyWithFirstLoad = true
        consumeFromCache()
    }

    /**
     * Consumes only if an earlier consume or start found no ad; otherwise the banner stays cached
     * for the next timer firing.
     */
    override fun bannerAdLoaded() {
        didNotifyWithFirstLoad = true
        if (isAwaitingAd) {
            consumeFromCache()
        }
    }

    fun stopAutoReload() = setLoadingState(LoadingState.IDLE)

    /**
     * Destroys the timer and the cache; loadingState is not changed.
     */
    override fun destroy() {
        autoReloadTimer?.destroy()
        autoReloadTimer = null
        bannerCache?.destroy()
        bannerCache = null
    }

    /**
     * A paused autoreload restarts as AUTORELOADING, reusing the cache and starting a new timer;
     * every other state becomes IDLE.
     */
    override fun onResume(activity: Activity) {
        isActivityResumed = true

        if (loadingState != LoadingState.AUTORELOADING_PAUSED) {
            setLoadingState(LoadingState.IDLE)
        } else {
            setLoadingState(LoadingState.AUTORELOADING)
        }
    }

    /**
     * The cache is paused first; a running autoreload becomes AUTORELOADING_PAUSED so the next
     * onResume restarts it, and any other state becomes IDLE.
     */
    override fun onPause() {
        isActivityResumed = false
        bannerCache?.onPause()
        setLoadingState(if (loadingState == LoadingState.AUTORELOADING) LoadingState.AUTORELOADING_PAUSED else LoadingState.IDLE)
    }

    /**
     * Unlike the paused state, idle also pauses the cache so it stops loading.
     */
    private fun switchToIdleState() {
        autoReloadTimer?.destroy()
        autoReloadTimer = null
        bannerCache?.onPause()
    }

    /**
     * Only the timer is removed; the cache was already paused by onPause.
     */
    private fun switchToAutoReloadPausedState() {
        autoReloadTimer?.destroy()
        autoReloadTimer = null
    }

    private enum class LoadingState {
        IDLE,
        AUTORELOADING,
        AUTORELOADING_PAUSED
    }

    companion object {
        /**
         * 10 s in milliseconds, the lower bound enforced by validateRefreshInterval.
         */
        private const val AUTORELOAD_INTERVAL_MIN = 10000L
    }
}

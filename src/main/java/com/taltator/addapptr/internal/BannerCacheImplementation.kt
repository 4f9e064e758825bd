/*
 * Keeps a queue of preloaded banner layouts topped up to the configured size by sending requests
 * through one infeed banner placement, and hands them out through consume. onResume, consume,
 * successful request completions and a frequency-cap timer all lead into fillCache. fillCache
 * works out how many slots are free and calls requestAd for each one. The completion listener
 * either adds the layout to the queue and fills again, or counts a no-fill and posts a delayed
 * retry. runningRequests, bannerReloadRunnables, loadedBanners and noFills are shared state,
 * guarded by the instance monitor through @Synchronized and synchronized blocks. onPause cancels
 * in-flight work and the timer, and destroy tears everything down for good.
 */
package com.taltator.addapptr.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.BannerCache
import com.taltator.addapptr.BannerCacheConfiguration
import com.taltator.addapptr.BannerConfiguration
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerRequestCompletionListener
import com.taltator.addapptr.BannerRequestError
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.CollapsibleBannerOptions
import com.taltator.addapptr.ImpressionListener
import com.taltator.addapptr.internal.config.Config
import com.taltator.addapptr.internal.config.PlacementConfig
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.ObservableQueue
import com.taltator.addapptr.internal.module.Timer
import com.taltator.addapptr.internal.module.debugscreen.PlacementDebugInfo

/**
 * The placement is created in init; if creation fails, bannerPlacement stays null and every entry
 * point that calls checkDestroyedOrFailedToInitialize returns early.
 */
internal class BannerCacheImplementation(cacheConfiguration: BannerCacheConfiguration,
                                         infeedPlacementData: InfeedPlacementData = InfeedPlacementData(
                                                 InfeedConfigsHandler(), BannerSize.MultipleSizes, false),
                                         frequencyCappingEnabled: Boolean = true) : BannerCache,
        InternalPlacement, ObservableQueue.Listener {

    /**
     * A null value means the placement could not be created; most calls on it use safe calls and
     * so become no-ops.
     */
    internal val bannerPlacement: InfeedBannerPlacementImplementation?

    private val configuration = BannerCacheConfiguration(cacheConfiguration)
    /**
     * Uses the constructing thread's looper, or the main looper if that thread has none; delegate
     * callbacks and retry runnables run on it.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val runningRequests = mutableListOf<BannerRequest>()
    /**
     * Converts seconds to milliseconds, e.g. 30 becomes 30000; it is read from the argument, not
     * from the mutable copy.
     */
    private val retryInterval: Int = cacheConfiguration.retryInterval * 1000

    /**
     * Retry tasks posted after failed requests; fillCache and requestAd count them as outstanding
     * slots, so a pending retry keeps the cache from over-requesting.
     */
    internal val bannerReloadRunnables = mutableListOf<Runnable>()
    private var destroyed = false
    /**
     * Stays true until the first banner loads, and is re-armed by a refreshing
     * updateRequestConfiguration.
     */
    private var shouldNotifyDelegate = true
    /**
     * Consecutive failed requests; reset to zero on any successful load and on onResume.
     */
    private var noFills: Int = 0
    private var fillCacheFCTimer: Timer? = null
    /**
     * Time of the last consume that returned a layout; starting at 0 lets the first consume pass
     * the minimum-delay check.
     */
    private var consumptionTimestamp: Long = 0
    private val frequencyCapHandler: FrequencyCappingHandler?

    override val name: String
    override var cacheStatusDelegate: BannerCache.CacheStatusDelegate? = null
    override var collapsibleBannerOptions: CollapsibleBannerOptions? = null
        set(value) {
            field = value
            bannerPlacement?.collapsibleBannerOptions = value
        }

    override val impressionListener: ImpressionListener?
        get() = bannerPlacement?.impressionListener

    override val statisticsListener: AATKit.StatisticsListener?
        get() = bannerPlacement?.statisticsListener

    /**
     * The cache listens to its own queue, so size changes reach onListSizeChanged.
     */
    internal val loadedBanners = ObservableQueue<BannerPlacementLayout>(this)

    override fun configsFinishedDownloading() {
        bannerPlacement?.configsFinishedDownloading()
    }

    override fun onConfigDownloaded(configs: MutableList<PlacementConfig>?) {
        applyPlacementConfig(PlacementConfigPicker.selectPlacementConfig(configs, this.name))
    }

    override fun distributeAdConfigsWithSize(config: Config) {
        bannerPlacement?.distributeAdConfigsWithSize(config)
    }

    fun applyPlacementConfig(placementConfig: PlacementConfig?){
        frequencyCapHandler?.applyPlacementConfig(placementConfig)
        bannerPlacement?.applyPlacementConfig(placementConfig)
    }

    override fun isActivityResumed(): Boolean {
        return bannerPlacement != null && bannerPlacement.isActivityResumed
    }

    /**
     * Property initializers and init run in declaration order, so the fields above already exist
     * when onResume below triggers fillCache.
     */
    init {
        this.name = cacheConfiguration.placementName
        val bannerConfiguration = BannerConfiguration().apply {
            // The placement does not count ad spaces itself; consume counts them through
            // countAdSpace.
            manualAdSpaceCounting = true
        }
        frequencyCapHandler = if (frequencyCappingEnabled) FrequencyCappingHandler(cacheConfiguration.placementName) else null
        // The returned pair holds the placement and possibly an activity; a present activity
        // resumes the cache straight away.
        val pair = AATKit.createBannerPlacementForCache(cacheConfiguration.placementName,
                bannerConfiguration, this, infeedPlacementData)

        if (pair == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.log(Log.ERROR, Logger.formatMessage(this,
                        "Failed to create banner placement with name:${cacheConfiguration.placementName} for banner cache:${this}, cache will not work."))
            }
            bannerPlacement = null
        } else {
            bannerPlacement = pair.first as InfeedBannerPlacementImplementation?
            if(null == bannerPlacement) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.log(Log.ERROR, Logger.formatMessage(this,
                            "Failed to create banner placement with name:${cacheConfiguration.placementName} for banner cache:${this}, cache will not work."))
                }
            } else {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.log(Log.VERBOSE, Logger.formatMessage(this,
                            "Created banner cache:$this with placement name:${cacheConfiguration.placementName}"))
                }
            }

            // onResume resets noFills and calls fillCache, so a cache created with a live activity
            // starts loading immediately.
            pair.second?.let {onResume(it)}
        }
    }

    @Synchronized
    private fun cancelRunningRequests() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Canceling running requests"))
        }
        // The completion listener removes requests from runningRequests, so cancelling from a
        // snapshot keeps this loop independent of that list.
        val requestsToCancel = ArrayList(runningRequests)
        runningRequests.clear()
        for (request in requestsToCancel) {
            bannerPlacement?.cancel(request)
        }
        // Dropping the posted callbacks stops pending retries from firing after cancellation.
        for (runnable in bannerReloadRunnables) {
            handler.removeCallbacks(runnable)
        }
        bannerReloadRunnables.clear()
    }

    @Synchronized
    private fun fillCache() {
        // While the load cap is reached, no requests are made; a timer is armed to try again
        // later.
        if (frequencyCapHandler != null && !frequencyCapHandler.canLoadAdsForCache()) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Frequency cap reached, ads will not be loaded"))
            }
            prepareFrequencyCapTimer()
            return
        }
        if (bannerPlacement != null && !bannerPlacement.isActivityResumed) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Cannot fill cache, activity is paused"))
            }
            return
        }
        // Free slots are the size minus loaded, in-flight and pending-retry items. For example,
        // size 3 with 1 loaded, 1 running and 0 retries gives 1.
        val counter = configuration.size - loadedBanners.size - runningRequests.size - bannerReloadRunnables.size
        if (counter > 0) {
            // On the first fill that finds free slots, one extra ad is requested (an empty cache
            // of size 3 asks for 4). The flag is then cleared, so this happens once per cache.
            val count = if (configuration.shouldCacheAdditionalAdAtStart) counter + 1 else counter
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Banner cache $this will request:$count banners."))
            }
            configuration.shouldCacheAdditionalAdAtStart = false
            // requestAd can return early (paused, destroyed, no-fill guard), so fewer than count
            // requests may actually be sent.
            for (i in 0 until count) {
                requestAd()
            }
        }
    }

    @Synchronized
    internal fun handleAdExpired(layout: BannerPlacementLayout) {
        if (destroyed) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Ad expiration ignored, banner cache has been destroyed"))
            }
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Ad has expired ad will be removed from cache"))
        }
        loadedBanners.remove(layout)
        layout.destroy()
        if (bannerPlacement != null && bannerPlacement.isActivityResumed) {
            requestAd()
        }

    }

    private fun prepareFrequencyCapTimer() {
        // Returns when there is no frequency cap handler. The value is treated as milliseconds:
        // 300000 gives a start after 240000 ms, logged as 240s.
        val timeToReCheckFQ = frequencyCapHandler?.frequencyCapEndsAfter() ?: return
        // start refilling one minute before the frequency cap ends
        val timeToStartFilling = timeToReCheckFQ - 60 * 1000
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Will try filling the cache after ${timeToStartFilling / 1000}s"))
        }
        // The timer repeats, so fillCache keeps rechecking the cap; onPause destroys it. Each
        // capped fill destroys the previous timer and replaces it with a new one.
        fillCacheFCTimer?.destroy()
        // The timer callback goes through fillCache, which is @Synchronized, so it takes the
        // instance lock like the other paths.
        fillCacheFCTimer = Timer(timeToStartFilling, {
            fillCache()
        }, singleShot =  false, autoStart =  false).apply {
            start()
        }
    }

    @Synchronized
    internal fun requestAd() {
        if (bannerPlacement != null && !bannerPlacement.isActivityResumed) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Cannot request ad, activity is paused"))
            }
            return
        }
        if (destroyed) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Cannot request ad, cache is destroyed"))
            }
            return
        }
        // After at least size consecutive no-fills, only one request or retry may be outstanding
        // at a time. For example, with size 2, noFills 2 and one retry pending, this call is
        // skipped. When the retry runs, it has already removed itself, so the count is 0 and it
        // proceeds.
        if (noFills >= configuration.size && runningRequests.size + bannerReloadRunnables.size >= 1) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this,
                        "Ad will not be requested due to number of failed requests:$noFills and reload request already being posted (Running requests: ${runningRequests.size}, reload runnables posted: ${bannerReloadRunnables.size})."))
            }
            return
        }

        // This can be null after destroy or after updateRequestConfiguration(null); the request is
        // then built with null fields.
        val requestConfig = configuration.requestConfiguration

        val request = BannerRequest(requestConfig?.delegate)
                .apply {
                    bannerSizes = requestConfig?.bannerSizes
                    targetingInformation = requestConfig?.targetingInformation
                    contentTargetingUrl = requestConfig?.contentTargetingUrl
                    multiContentTargetingUrls = requestConfig?.multiContentTargetingUrls
                }

        // The request is recorded before being sent, so a completion that arrives during the call
        // still finds it to remove.
        runningRequests.add(request)
        bannerPlacement?.requestAd(request, createRequestCompletionListener(request))
    }

    /**
     * This overload is not itself synchronized; the public consume overloads that call it are.
     */
    internal fun consume(countAdspace: Boolean, force: Boolean): BannerPlacementLayout? {
        if (checkDestroyedOrFailedToInitialize("consume")) return null

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Called consume method with param force=$force"))
        }

        // When the impression cap is reached, null is returned before any ad space is counted.
        if (frequencyCapHandler != null && frequencyCapHandler.isImpressionFrequencyCapReached()) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Frequency cap reached, consume method returning null"))
            }
            return null
        }

        var layout: BannerPlacementLayout? = null
        val newConsumptionTimestamp = System.currentTimeMillis()
        // With minDelayMillis 1000 and a call 400 ms after the last successful consume, this
        // returns null unless force is set. Since the timestamp only moves when a layout is
        // returned, an empty poll does not restart the delay.
        if (newConsumptionTimestamp - consumptionTimestamp < configuration.minDelayMillis && !force) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Minimum delay between \"consume\" calls not reached, returning null"))
            }
        } else {
            // An ad space is counted even when the queue turns out to be empty. `!= true` treats a
            // missing handler as not capped.
            if (countAdspace && frequencyCapHandler?.isAdspaceFrequencyCapReached() != true) {
                bannerPlacement?.countAdSpace()
                frequencyCapHandler?.onNewAdspaceDuringSession()
                frequencyCapHandler?.onNewAdspace()
            }
            layout = loadedBanners.poll()
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Consuming banner from cache:$this, returning:$layout"))
            }
            layout?.apply {
                // The consumed layout is detached from the expiration listener set in the
                // completion listener, so the cache no longer reacts to its expiry.
                expirationListener = null
                consumptionTimestamp = newConsumptionTimestamp
                frequencyCapHandler?.handleAdShown()
            }
            // Refills to replace the banner just taken; this also runs when the poll returned
            // null.
            fillCache()
        }
        return layout
    }

    /**
     * Requests are cancelled and banners destroyed before destroyed is set. After that, requestAd
     * and handleAdExpired return early, and later public calls are refused by
     * checkDestroyedOrFailedToInitialize.
     */
    override fun destroy() {
        if (checkDestroyedOrFailedToInitialize("destroy")) return
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Destroying cache:$this"))
        }
        PlacementBuilder.destroyBannerCache(this)
        cancelRunningRequests()
        clearCache()
        configuration.delegate = null
        configuration.requestConfiguration = null
        destroyed = true
    }

    /**
     * Only empty/non-empty transitions notify. For example, 0→1 posts cacheIsNoLongerEmpty, 1→0
     * posts cacheIsEmpty, and 2→1 posts nothing; calls go through the handler's looper.
     */
    override fun onListSizeChanged(oldSize: Int, newSize: Int) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Cache size changed, old size: $oldSize, new size: $newSize"))
        }
        val delegate = cacheStatusDelegate ?: return
        if (oldSize == 0 && newSize > 0) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Cache is no longer empty"))
            }
            handler.post { delegate.cacheIsNoLongerEmpty() }
        } else if (oldSize > 0 && newSize == 0) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Cache became empty"))
            }
            handler.post { delegate.cacheIsEmpty() }
        }
    }

    override fun setImpressionListener(listener: ImpressionListener?) {
        if (checkDestroyedOrFailedToInitialize("setImpressionListener")) return
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Setting impression listener $listener for cache $this"))
        }
        bannerPlacement?.setImpressionListener(listener)
    }

    override fun setStatisticsListener(listener: AATKit.StatisticsListener?) {
        if (checkDestroyedOrFailedToInitialize("setStatisicsListener")) return
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Setting statistics listener $listener for cache $this."))
        }
        bannerPlacement?.setStatisticsListener(listener)
    }

    /**
     * The parameter shadows the field, hence the explicit this.configuration below. A refresh
     * discards loaded banners, cancels work, refills, and re-arms the firstBannerLoaded
     * notification.
     */
    override fun updateRequestConfiguration(configuration: BannerRequest?, shouldRefresh: Boolean) {
        if (checkDestroyedOrFailedToInitialize("updateRequestConfiguration")) return
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Updating request configuration with configuration:$configuration, shouldRefresh:$shouldRefresh for cache:$this"))
        }
        this.configuration.requestConfiguration = configuration
        if (shouldRefresh) {
            shouldNotifyDelegate = true
            clearCache()
            cancelRunningRequests()
            fillCache()
        }
    }

    /**
     * Returns true when the placement is missing or the cache is destroyed, logging an error or a
     * warning respectively.
     */
    private fun checkDestroyedOrFailedToInitialize(methodName: String): Boolean {
        if (bannerPlacement == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.log(Log.ERROR, Logger.formatMessage(this, "Cannot execute method $methodName, BannerCache was not created properly."))
            }
            return true
        } else if (destroyed) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.log(Log.WARN, Logger.formatMessage(this, "Cannot execute method $methodName, BannerCache is already destroyed!"))
            }
        }
        return destroyed
    }

    @Synchronized
    override fun consume(): BannerPlacementLayout? {
        // Delegates to consume(true, false), so ad spaces are counted and the minimum delay is
        // enforced.
        return consume(false)
    }

    @Synchronized
    override fun consume(force: Boolean): BannerPlacementLayout? {
        return consume(true, force)
    }

    /**
     * Clearing noFills lets the fill after resuming send requests without the failure guard in
     * requestAd holding them back.
     */
    override fun onResume(activity: Activity) {
        bannerPlacement?.onResume(activity)
        frequencyCapHandler?.onResume()
        noFills = 0
        fillCache()
    }

    /**
     * Loaded banners are kept while paused; only in-flight requests, pending retries and the
     * frequency-cap timer are dropped.
     */
    override fun onPause() {
        bannerPlacement?.onPause()
        frequencyCapHandler?.onPause()
        cancelRunningRequests()
        fillCacheFCTimer?.destroy()
        fillCacheFCTimer = null
    }

    /**
     * True while any request is in flight or any retry is pending.
     */
    internal val isRunning: Boolean
        get() = runningRequests.isNotEmpty() || bannerReloadRunnables.isNotEmpty()

    @Synchronized
    private fun clearCache() {
        // Each layout is destroyed before the queue is emptied, so discarded banners do not
        // linger.
        for (layout in loadedBanners) {
            layout.destroy()
        }
        loadedBanners.clear()
    }

    private fun createRequestCompletionListener(request: BannerRequest): BannerRequestCompletionListener {
        return object : BannerRequestCompletionListener {
            /**
             * Runs under the cache's lock, so it cannot interleave with fillCache, requestAd or
             * cancelRunningRequests.
             */
            override fun onRequestCompleted(layout: BannerPlacementLayout?, e: BannerRequestError?) {
                synchronized(this@BannerCacheImplementation) {
                    runningRequests.remove(request)
                    if (layout != null) {
                        noFills = 0
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            Logger.log(Log.VERBOSE, Logger.formatMessage(this@BannerCacheImplementation, "Banner:" + layout
                                    .toString() + " added to cache:" + this@BannerCacheImplementation))
                        }
                        // Registers the layout with this cache, so its expiry is handled until
                        // consume detaches it.
                        layout.expirationListener = BannerExpirationListener(this@BannerCacheImplementation, layout)
                        loadedBanners.add(layout)
                        // firstBannerLoaded is posted once after creation or refresh. Later loads
                        // only reach bannerAdLoaded, called synchronously, and only when the
                        // delegate is a BannerCacheInternalDelegate.
                        if (shouldNotifyDelegate && configuration.delegate != null) {
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.log(Log.VERBOSE, Logger.formatMessage(this@BannerCacheImplementation, "Banner cache:${this@BannerCacheImplementation} notifying delegate:${configuration.delegate}"))
                            }
                            configuration.delegate?.apply {
                                handler.post { firstBannerLoaded() }
                            }
                        } else if (configuration.delegate is BannerCacheInternalDelegate) {
                            (configuration.delegate as BannerCacheInternalDelegate).bannerAdLoaded()
                        }
                        shouldNotifyDelegate = false
                        // Keeps filling until the free-slot count in fillCache reaches zero.
                        fillCache()
                    } else {
                        // Cancelled requests neither count as no-fills nor schedule a retry.
                        if (!request.isCancelled) {
                            if (configuration.delegate is BannerCacheInternalDelegate) {
                                (configuration.delegate as BannerCacheInternalDelegate).bannerAdFailedToLoad()
                            }
                            noFills++
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.log(Log.VERBOSE, Logger.formatMessage(this@BannerCacheImplementation, "Failed to load banner for queue, error:${e?.message}"))
                            }
                            // The task removes itself before calling requestAd, so its own slot is
                            // not counted as outstanding by the no-fill guard.
                            val timedRequestTask = object : Runnable {
                                override fun run() {
                                    synchronized(this@BannerCacheImplementation) {
                                        bannerReloadRunnables.remove(this)
                                        requestAd()
                                    }
                                }
                            }

                            bannerReloadRunnables.add(timedRequestTask)
                            // The retry fires retryInterval milliseconds later on the handler's
                            // looper, e.g. 30000 ms for a 30-second interval.
                            handler.postDelayed(timedRequestTask, retryInterval.toLong())
                        }
                    }
                }
            }
        }
    }

    override fun toString(): String {
        return "BannerCache{configuration=$configuration}"
    }

    /**
     * Falls back to zero, empty or false values when the placement is missing.
     */
    override fun getDebugInfo(): PlacementDebugInfo {

        val frequencyCappingDebug = frequencyCapHandler?.debugInfo
        val initialDelayMillis = bannerPlacement?.initialDelay ?: 0L

        val remainingTimeBeforeStartLoadingMillis = bannerPlacement?.remainingTimeBeforeStartLoading ?: 0L

        val adNetworksInformation = bannerPlacement?.loadedAdNames ?: ""
        val adQualityRunning = bannerPlacement?.isAdQualityActive ?: false
        val isLoading = bannerPlacement?.provider?.isLoading ?: false


        return PlacementDebugInfo(
            name,
            "BannerCache",
            frequencyCappingDebug,
            0L,
            initialDelayMillis,
            remainingTimeBeforeStartLoadingMillis,
            adNetworksInformation,
            isLoading,
            adQualityRunning
        )
    }

}

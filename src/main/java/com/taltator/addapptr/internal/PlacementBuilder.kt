/*
 * Creates ad placements and keeps a registry of them by name, so asking twice for the same name
 * returns the same object. Most public create methods first call findAndLog. It returns a matching
 * existing placement, reports a failure (the method then returns null), or validates the new name.
 * Only on NotFound is a new implementation built and passed to handlePlacementCreated, which adds
 * it to the shared list and sets it up from the Delegate. The delegate must be assigned before
 * placements are registered, and destroy tears down every registered placement and empties the
 * registry.
 */
package com.taltator.addapptr.internal

import android.app.Activity
import android.app.Application
import android.util.Log
import android.util.Pair
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AppOpenAdPlacement
import com.taltator.addapptr.AutoLoadBannerPlacement
import com.taltator.addapptr.AutoLoadMultiSizeBannerPlacement
import com.taltator.addapptr.BannerCache
import com.taltator.addapptr.BannerCacheConfiguration
import com.taltator.addapptr.BannerConfiguration
import com.taltator.addapptr.BannerPlacementSize
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.FullscreenPlacement
import com.taltator.addapptr.InfeedBannerPlacement
import com.taltator.addapptr.MultiSizeBannerPlacement
import com.taltator.addapptr.NativeAdPlacement
import com.taltator.addapptr.RewardedAdSSVInfo
import com.taltator.addapptr.RewardedVideoPlacement
import com.taltator.addapptr.StickyBannerPlacement
import com.taltator.addapptr.internal.config.Config
import com.taltator.addapptr.internal.module.Logger
import java.util.regex.Pattern

object PlacementBuilder {
    /**
     * Backing registry shared by all lookups, kept in insertion order; findAndLog returns the
     * first entry whose name matches.
     */
    private val placementList: MutableList<InternalPlacement> = mutableListOf()
    /**
     * Read-only view of the same list object, so later additions and removals show through to
     * callers holding it.
     */
    val placements: List<InternalPlacement>
        get() = placementList

    /**
     * Both values are re-read from the delegate on every access. The activity can be null;
     * handlePlacementCreated then skips onResume, and createBannerPlacementForCache puts null as
     * the pair's second element.
     */
    private val activity: Activity? get() = delegate.activity
    private val application: Application get() = delegate.application
    /**
     * As a lateinit property, reading it before assignment throws
     * UninitializedPropertyAccessException, so it must be set before any method that reads the
     * application, activity or delegate settings.
     */
    lateinit var delegate: Delegate

    /**
     * Supplies the Android context and the SDK-wide settings that handlePlacementCreated copies
     * onto each newly registered placement.
     */
    interface Delegate {
        val application: Application
        val activity: Activity?

        val rewardedAdSSVInfo: RewardedAdSSVInfo?

        val videoAdsMuted: Boolean

        /**
         * Only native placements receive this value, and a null value is passed through unchanged.
         */
        val adChoicesIconPosition: AATKit.AdChoicesIconPosition?

        val lastDownloadedConfig: Config?
    }

    /**
     * Destroys each placement before clearing the list, so nothing stays registered; a later
     * request for the same name builds a new placement.
     */
    fun destroy() {
        placementList.forEach { it.destroy() }
        placementList.clear()
    }

    // Looks up an existing placement of type T; validates the name when none exists.
    private inline fun <reified T> findAndLog(
        placementName: String,
        size: BannerSize?,
    ): FindPlacementStatus<T> {
        // Any exception from the type check, size check or name validation is caught below and
        // becomes Failure with its message, so callers return null instead of throwing.
        try {
            placementList.firstOrNull { it.name == placementName }?.let {
                // T is reified, so this is a real runtime check. For example, asking for a
                // fullscreen placement under a name already used by a native placement fails here.
                if (it !is T) {
                    throw Exception("Placement name $placementName exists with different type")
                }
                // A null size skips the comparison; app-open, banner-cache, fullscreen, native and
                // rewarded lookups all pass null. Auto-load banners are compared by their own size
                // and other PlacementImplementations by theirs, while any other entry passes.
                if (size != null) {
                    if (it is AutoLoadBanner) {
                        if (it.size != size) {
                            throw Exception("Placement name $placementName exists with different size")
                        }
                    } else if (it is PlacementImplementation && it.size != size) {
                        throw Exception("Placement name $placementName exists with different size")
                    }
                }
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Placement named $placementName already exists, returning it"))
                }
                // This returns from findAndLog itself, not just from the lambda, because let is
                // inline.
                return FindPlacementStatus.Found(it as T)
            }
            // Reached only when no placement has this name, and a validation failure is turned
            // into Failure by the catch.
            validatePlacementName(placementName)
        } catch (e: Exception) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.log(Log.ERROR, Logger.formatMessage(this, "Error looking for placement $placementName"), e)
            }
            return FindPlacementStatus.Failure(e.message)
        }
        // NotFound means the name is free and valid, so the caller may build a new placement.
        return FindPlacementStatus.NotFound
    }

    // Returns the existing placement with this name, or null; throws if its type or size differs.
    @Throws(Exception::class)
    private inline fun <reified T> findPlacement(
        placementName: String,
        size: BannerSize?
    ): T? {
        // Uses the same type and size rules as findAndLog, but errors reach the caller and a name
        // with no match is not validated.
        placementList.firstOrNull { it.name == placementName }?.let {
            if (it !is T) {
                throw Exception("Placement name $placementName exists with different type")
            }
            if (size != null) {
                if (it is AutoLoadBanner) {
                    if (it.size != size) {
                        throw Exception("Placement name $placementName exists with different size")
                    }
                } else if (it is PlacementImplementation && it.size != size) {
                    throw Exception("Placement name $placementName exists with different size")
                }
            }
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Placement named $placementName already exists, returning it"))
            }
            return (it as T)
        }
        return null
    }

    fun createAppOpenAdPlacement(name: String): AppOpenAdPlacement? {
        // A name already used by an app-open placement returns that instance; a failed lookup,
        // such as an invalid name, returns null.
        when (
            val status = findAndLog<AppOpenAdPlacementImplementation>(name, null)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, Logger.formatMessage(this, "Creating new AppOpenAd placement with name: $name"))
        }
        return AppOpenAdPlacementImplementation(name)
            .apply { handlePlacementCreated(this) }
    }

    fun createAutoLoadBannerPlacement(
        name: String,
        bannerPlacementSize: BannerPlacementSize,
    ): AutoLoadBannerPlacement? {
        // The requested size is both compared against an existing placement and passed to a new
        // one, so a second call with the same name but another size yields null.
        val size = bannerPlacementSize.placementSize
        when (
            val status = findAndLog<AutoLoadBannerPlacementImplementation>(name, size)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, Logger.formatMessage(this, "Creating new AutoLoad placement with name: $name"))
        }
        return AutoLoadBannerPlacementImplementation(
            name,
            size,
            application.applicationContext,
        )
            .apply { handlePlacementCreated(this) }
    }

    fun createAutoLoadMultiSizeBannerPlacement(
        name: String,
    ): AutoLoadMultiSizeBannerPlacement? {
        val size = BannerSize.MultipleSizes
        when (
            val status = findAndLog<AutoLoadMultiSizeBannerPlacement>(name, size)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, Logger.formatMessage(this, "Creating new AutoLoad placement with name: $name"))
        }
        return AutoLoadMultiSizeBannerPlacementImplementation(name).apply {
            handlePlacementCreated(this)
        }
    }

    fun createBannerCache(
        configuration: BannerCacheConfiguration
    ): BannerCache? {
        // The cache is registered under the configuration's placementName, which shares one
        // namespace with every other placement.
        configuration.placementName.let { placementName ->
            when (
                val status = findAndLog<BannerCacheImplementation>(placementName, null)
            ) {
                is FindPlacementStatus.Failure -> return null
                is FindPlacementStatus.Found -> return status.placement
                FindPlacementStatus.NotFound -> {}
            }

            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.log(
                    Log.DEBUG,
                    Logger.formatMessage(this, "Creating new banner cache placement with configuration: $configuration")
                )
            }
            return BannerCacheImplementation(configuration)
                .apply { handlePlacementCreated(this) }
        }
    }

    fun createFullscreenPlacement(name: String): FullscreenPlacement? {
        when (
            val status = findAndLog<FullscreenPlacementImplementation>(name, null)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(
                Log.DEBUG,
                Logger.formatMessage(this, "Creating new fullscreen video placement with name: $name")
            )
        }
        return FullscreenPlacementImplementation(name)
            .apply { handlePlacementCreated(this) }
    }

    fun createInfeedBannerPlacement(
        name: String,
        configuration: BannerConfiguration?,
        infeedPlacementData: InfeedPlacementData,
    ): InfeedBannerPlacement? {
        // The size may be null, and then an existing infeed placement with this name is accepted
        // whatever its size.
        val size: BannerSize? = infeedPlacementData.size
        when (
            val status = findAndLog<InfeedBannerPlacementImplementation>(name, size)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, Logger.formatMessage(this, "Creating new infeed banner placement with name: $name and configuration: $configuration"))
        }
        return InfeedBannerPlacementImplementation(
            name,
            application.applicationContext,
            configuration,
            infeedPlacementData,
        )
            .apply { handlePlacementCreated(this) }
    }

    fun createMultiSizeBannerPlacement(name: String): MultiSizeBannerPlacement? {
        // The size is fixed to MultipleSizes, so an existing placement under this name passes only
        // if it reports that same size.
        val size = BannerSize.MultipleSizes
        when (
            val status = findAndLog<MultiSizeBannerPlacementImplementation>(name, size)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(
                Log.DEBUG, Logger.formatMessage(
                    this,
                    "Creating new placement with name: $name " + "and size: MultiSizeBanner"
                )
            )
        }
        return MultiSizeBannerPlacementImplementation(
            name,
            application.applicationContext
        ).apply { handlePlacementCreated(this) }
    }

    /**
     * forceMainImages only affects a newly created placement; an existing one is returned
     * unchanged whatever value is passed.
     */
    fun createNativeAdPlacement(
        name: String,
        forceMainImages: Boolean
    ): NativeAdPlacement? {
        when (
            val status = findAndLog<NativePlacementImplementation>(name, null)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(
                Log.DEBUG, Logger.formatMessage(
                    this,
                    "Creating new native ad placement with name: $name, " +
                            "supporting main images:$forceMainImages"
                )
            )
        }
        return NativePlacementImplementation(
            name,
            forceMainImages
        ).apply { handlePlacementCreated(this) }
    }

    fun createRewardedVideoPlacement(name: String): RewardedVideoPlacement? {
        when (
            val status = findAndLog<RewardedVideoPlacementImplementation>(name, null)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(Log.DEBUG, Logger.formatMessage(this, "Creating new rewarded video placement with name: $name"))
        }
        return RewardedVideoPlacementImplementation(name)
            .apply { handlePlacementCreated(this) }
    }

    fun createStickyBannerPlacement(
        name: String,
        size: BannerPlacementSize,
    ): StickyBannerPlacement? {
        // BannerPlacementSize is reduced to its BannerSize for both the lookup and the
        // constructor.
        val placementSize = size.placementSize
        when (
            val status = findAndLog<StickyBannerPlacementImplementation>(name, size.placementSize)
        ) {
            is FindPlacementStatus.Failure -> return null
            is FindPlacementStatus.Found -> return status.placement
            FindPlacementStatus.NotFound -> {}
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.log(
                Log.DEBUG, Logger.formatMessage(
                    this,
                    "Creating new placement with name: $name " +
                            "and size: ${size.placementSize}"
                )
            )
        }
        return StickyBannerPlacementImplementation(
            name,
            placementSize,
            application.applicationContext
        ).apply { handlePlacementCreated(this) }
    }

    /**
     * Only unregisters the cache by removing the first equal entry; unlike destroy, it does not
     * call the cache's destroy.
     */
    fun destroyBannerCache(cache: BannerCacheImplementation) {
        placementList.remove(cache)
    }

    /**
     * Maps each registered entry to the placement that reports. A banner cache becomes its inner
     * banner placement, an auto-load banner becomes its cache's banner placement, and other
     * PlacementImplementations stay as they are. Entries that yield null, such as an auto-load
     * banner with no cache, are dropped by mapNotNull, and the first two branches take precedence
     * over the general case.
     */
    fun getReportablePlacements(): List<PlacementImplementation> {
        return placementList.mapNotNull { placement ->
            when (placement) {
                is BannerCacheImplementation -> placement.bannerPlacement
                is AutoLoadBanner -> placement.bannerCache?.bannerPlacement
                is PlacementImplementation -> placement
                else -> null
            }
        }
    }

    /**
     * Builds a cache without registering it or applying delegate settings, so it appears neither
     * in placements nor in name lookups.
     */
    fun createBannerCacheForAutoLoad(
        cacheConfiguration: BannerCacheConfiguration,
        infeedPlacementData: InfeedPlacementData,
        autoReloadEnabled: Boolean
    ): BannerCacheImplementation {
        return BannerCacheImplementation(cacheConfiguration, infeedPlacementData, autoReloadEnabled)
    }

    /**
     * This placement is not registered either; it is returned together with the delegate's current
     * activity, which may be null.
     */
    fun createBannerPlacementForCache(
        placementName: String,
        configuration: BannerConfiguration?,
        cache: BannerCacheImplementation,
        infeedPlacementData: InfeedPlacementData,
    ): Pair<InfeedBannerPlacementImplementation, Activity?> {
        return Pair(
            InfeedBannerPlacementImplementation(
                placementName,
                application.applicationContext,
                configuration,
                infeedPlacementData
            ),
            activity
        )
    }

    /**
     * The order matters: the placement is registered first, then gets the delegate settings, then
     * any config downloaded earlier, and only then onResume, so onResume sees a placement that
     * already has its settings and config.
     */
    private fun handlePlacementCreated(placement: InternalPlacement) {
        placementList.add(placement)
        if (placement is RewardedVideoPlacementImplementation) {
            placement.rewardedAdSSVInfo = delegate.rewardedAdSSVInfo
        }
        // Fullscreen placements get the muting flag and native placements get the ad-choices
        // position; because of the else-if, a placement matching the fullscreen type never gets
        // the position.
        if (placement is FullscreenPlacementImplementation) {
            placement.muteVideoAds(delegate.videoAdsMuted)
        } else if (placement is NativePlacementImplementation) {
            placement.adChoicesIconPosition = delegate.adChoicesIconPosition
        }
        // When a config was downloaded before this placement existed, the three config steps run
        // here; the per-name entry is null when the config has no entry for this name. Without a
        // config, none of the three calls happen.
        delegate.lastDownloadedConfig?.let { config ->
            placement.onConfigDownloaded(config.placementConfigs[placement.name])
            placement.distributeAdConfigsWithSize(config)
            placement.configsFinishedDownloading()
        }
        activity?.let {
            placement.onResume(it)
        }
    }

    /**
     * A valid name must consist entirely of characters from this class, and since the quantifier
     * is +, an empty name never matches.
     */
    private val PLACEMENT_NAME_PATTERN: Pattern = Pattern.compile("[\\x{0020}\\x{0028}-\\x{0029}\\x{002D}-\\x{003A}\\x{005F}a-zA-Z]+")

    @Throws(Exception::class)
    private fun validatePlacementName(placementName: String) {
        // Leading and trailing spaces are checked separately, so they get their own error message
        // before the pattern test.
        if (placementName.startsWith(" ") || placementName.endsWith(" ")) {
            throw Exception("Placement name cannot start nor end with space.")
        }
        if (!PLACEMENT_NAME_PATTERN.matcher(placementName).matches()) {
            throw Exception("Name: \"$placementName\" is not a valid name for placement.")
        }
        // Rejects a name that is already registered, whatever the type of the existing placement.
        placementList.forEach { placement ->
            if (placement.name == placementName) {
                throw Exception("Placement with name $placementName already exists!")
            }
        }
    }

    /**
     * Declaring out T, with NotFound and Failure typed as Nothing, lets one object and one class
     * serve every T. Failure keeps only the exception message, which may be null.
     */
    private sealed class FindPlacementStatus<out T> {
        data class Found<T>(val placement: T) : FindPlacementStatus<T>()
        object NotFound : FindPlacementStatus<Nothing>()
        data class Failure(val error: String?) : FindPlacementStatus<Nothing>()
    }
}

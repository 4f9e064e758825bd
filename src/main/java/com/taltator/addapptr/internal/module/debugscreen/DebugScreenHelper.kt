/*
 * Shows a debug dialog describing the SDK's current state when the device is shaken.
 * enableDebugScreen checks the accelerometer and creates a ShakeDetector whose onShake calls
 * showDebugDialog. showDebugDialog then builds the dialog on the delegate activity's UI thread
 * from a fresh debugInfoObject snapshot. On pause, the shake listener is unregistered and the
 * dialog is dismissed, but showingDebugDialog stays true; on resume, the listener is registered
 * again and onActivityResume rebuilds the dialog. debugInfo renders the same snapshot as text,
 * with each section gated by the optional configuration.
 */
package com.taltator.addapptr.internal.module.debugscreen

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.taltator.addapptr.AATKitDebugScreenConfiguration
import com.taltator.addapptr.ad.networkhelpers.PrebidHelper
import com.taltator.addapptr.internal.CMPImplementation
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ConsentImplementation
import com.taltator.addapptr.internal.PlacementBuilder
import com.taltator.addapptr.internal.SupportedNetworks
import com.taltator.addapptr.internal.Version
import com.taltator.addapptr.internal.http.AdRequestParams
import com.taltator.addapptr.internal.module.AdvertisingIdHelper
import com.taltator.addapptr.internal.module.ShakeDetector

internal class DebugScreenHelper(private val delegate: Delegate) {

    companion object {

        /**
         * enableDebugScreen gives up when the accelerometer's maximumRange is below this value.
         * For example, a range of 19.6 passes and 15.0 leaves the debug screen disabled.
         */
        private const val MIN_ACCELEROMETER_RANGE = 19

        /**
         * A cap value of zero counts as unset. Each nonzero field adds a newline plus two tabs and
         * its value, in the order session, hour, day, week, month, then minimum time. For example,
         * session 3 and day 10 give "\n\t\t maxImpressionsPerSession: 3\n\t\t
         * maxImpressionsPerDay: 10". The leading newline puts the list under the label that
         * debugInfo prints.
         */
        fun describeFrequencyCapping(frequencyCapping: PlacementDebugInfo.FrequencyCappingDebugInfo): String {
            // The "None" result depends only on the five impression counts.
            return if (frequencyCapping.maxImpressionsPerDay == 0
                && frequencyCapping.maxImpressionsPerHour == 0
                && frequencyCapping.maxImpressionsPerWeek == 0
                && frequencyCapping.maxImpressionsPerMonth == 0
                && frequencyCapping.maxImpressionsPerSession == 0
            ) {
                "None"
            } else {
                var result = ""
                if (frequencyCapping.maxImpressionsPerSession != 0) {
                    result += "\n\t\t maxImpressionsPerSession: ${frequencyCapping.maxImpressionsPerSession}"
                }
                if (frequencyCapping.maxImpressionsPerHour != 0) {
                    result += "\n\t\t maxImpressionsPerHour: ${frequencyCapping.maxImpressionsPerHour}"
                }
                if (frequencyCapping.maxImpressionsPerDay != 0) {
                    result += "\n\t\t maxImpressionsPerDay: ${frequencyCapping.maxImpressionsPerDay}"
                }
                if (frequencyCapping.maxImpressionsPerWeek != 0) {
                    result += "\n\t\t maxImpressionsPerWeek: ${frequencyCapping.maxImpressionsPerWeek}"
                }
                if (frequencyCapping.maxImpressionsPerMonth != 0) {
                    result += "\n\t\t maxImpressionsPerMonth: ${frequencyCapping.maxImpressionsPerMonth}"
                }
                if (frequencyCapping.minTimeBetweenImpressions != 0) {
                    result += "\n\t\t minTimeBetweenImpressions: ${frequencyCapping.minTimeBetweenImpressions}"
                }
                result
            }
        }
    }

    /**
     * When null, debugInfo prints every section, because each section check starts with
     * configuration == null.
     */
    private var configuration: AATKitDebugScreenConfiguration? = null
    private var shakeDetector: ShakeDetector? = null
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    /**
     * Becomes true only after the sensor service, the accelerometer and its range all pass. It
     * guards every register and unregister call on the shake listener.
     */
    private var debugScreenEnabled = false
    /**
     * Cleared only by the dialog's cancel listener. handleActivityPause leaves it true, so
     * onActivityResume knows to rebuild the dialog, and further shakes are ignored.
     */
    private var showingDebugDialog: Boolean = false
    /**
     * Kept only so handleActivityPause can dismiss the open dialog.
     */
    private var debugDialog: AlertDialog? = null

    /**
     * Takes effect on the next dialog build or debugInfo read, because both read the field each
     * time.
     */
    fun configureDebugScreen(configuration: AATKitDebugScreenConfiguration) {
        this.configuration = configuration
    }

    /**
     * Does nothing while already enabled. If any sensor check fails, it returns with
     * debugScreenEnabled still false, so later resume and pause calls skip the listener.
     */
    fun enableDebugScreen(registerForEvents: Boolean) {
        if (!debugScreenEnabled) {
            val sensorManager =
                delegate.application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            this.sensorManager = sensorManager
            sensorManager ?: return
            val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            accelerometer = accelerometerSensor
            accelerometerSensor ?: return

            // Disabling ShakeDetector for some devices with too small accelerometer range
            if (accelerometerSensor.maximumRange < MIN_ACCELEROMETER_RANGE) {
                return
            }
            // Set before the listener is created, so handleActivityResume and disableDebugScreen
            // also work when registration is deferred.
            debugScreenEnabled = true

            // The detector survives disable and enable cycles, so it keeps the maximumRange it was
            // first built with.
            if (shakeDetector == null) {
                shakeDetector = ShakeDetector(accelerometerSensor.maximumRange, object :
                    ShakeDetector.OnShakeListener {
                    override fun onShake() {
                        showDebugDialog()
                    }
                })
            }
            // With false, nothing listens yet; handleActivityResume performs the registration on
            // the next resume.
            if (registerForEvents) {
                sensorManager.registerListener(
                    shakeDetector, accelerometerSensor, SensorManager.SENSOR_DELAY_UI
                )
            }
        }
    }

    /**
     * Builds a new dialog from the current configuration and a newly computed debugInfoObject. The
     * lambda passed to the builder calls disableDebugScreen, which stops shake detection but
     * leaves the flags here unchanged.
     */
    private fun showDebugDialogInternal(activity: Activity) {
        DebugScreenAlertDialogBuilder(
            activity, configuration, debugInfoObject
        ) {
            disableDebugScreen()
        }.create().apply {
            setCancelable(true)
            // Cancelling is the only path that resets the flag, which allows a later shake to open
            // the dialog again.
            setOnCancelListener {
                showingDebugDialog = false
                debugDialog = null
            }
            // Set before show(), so that a shake arriving while the dialog is up is turned away by
            // showDebugDialog.
            showingDebugDialog = true
            show()
            debugDialog = this
        }
    }

    /**
     * Reached from the shake listener, so the dialog work is posted to the activity's UI thread.
     * Returns silently when no activity is available, the activity is finishing, or a dialog is
     * already marked as showing.
     */
    fun showDebugDialog() {
        val activity = delegate.activity

        if (activity == null || activity.isFinishing || showingDebugDialog) {
            return
        }

        activity.runOnUiThread {
            showDebugDialogInternal(activity)
        }
    }

    /**
     * Only stops shake detection. An open dialog stays visible, and turning detection back on
     * requires calling enableDebugScreen again.
     */
    fun disableDebugScreen() {
        if (debugScreenEnabled) {
            sensorManager?.unregisterListener(shakeDetector)
            debugScreenEnabled = false
        }
    }

    /**
     * Rebuilds the dialog that handleActivityPause dismissed, using the resumed activity rather
     * than the old one.
     */
    fun onActivityResume(activity: Activity) {
        if (showingDebugDialog && !activity.isFinishing) {
            activity.runOnUiThread {
                showDebugDialogInternal(activity)
            }
        }
    }

    /**
     * Registers again the listener that handleActivityPause removed, which keeps sensor events off
     * while the app is in the background.
     */
    fun handleActivityResume() {
        if (debugScreenEnabled) {
            sensorManager?.registerListener(
                shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    fun handleActivityPause() {
        if (debugScreenEnabled) {
            sensorManager?.unregisterListener(shakeDetector)
        }
        // dismiss() does not fire the cancel listener, so showingDebugDialog stays true and
        // onActivityResume shows the dialog again.
        debugDialog?.dismiss()
        debugDialog = null
    }

    /**
     * Recomputed on every read from global SDK state, with no caching; each dialog build and each
     * debugInfo read takes its own snapshot.
     */
    val debugInfoObject: AATKitDebugInfo
        get() {
            val placementsDebugInfo = PlacementBuilder.placements.map {
                it.debugInfo
            }
            val availableAdNetworks = SupportedNetworks.networks.toList()
            val disabledAdNetworks = SupportedNetworks.disabledNetworks.toList()
            val removedNetworks = SupportedNetworks.networksWithRemovedSdks.toList()
            val unsupportedNetworks = SupportedNetworks.unsupportedNetworks.toList()
            val deviceType = AdRequestParams.model
            val consentImplementation =
                ConsentHelper.configuration?.consent as? ConsentImplementation
            val consentDebugInfo = consentImplementation?.debugInfo
            val testBundleId: String? = AdRequestParams.getTestAppBundle()
            // A test bundle takes precedence over a test app ID
            val testId: Int? = if (testBundleId == null && AdRequestParams.getTestAppId() != 0) {
                AdRequestParams.getTestAppId()
            } else {
                null
            }
            val extraSdks: MutableList<String> = ArrayList()
            if (PrebidHelper.hasPrebidLibrary) {
                extraSdks.add("Prebid SDK")
            }
            // Detection is by class presence only, so an SDK counts as present even if the app
            // never initialises it.
            addSDKIfClassExists(extraSdks, "SourcePoint CMP", "com.sourcepoint.cmplibrary.SpClient")
            addSDKIfClassExists(
                extraSdks,
                "GoogleUserMessagingPlatform",
                "com.google.android.ump.UserMessagingPlatform"
            )
            return AATKitDebugInfo(
                testBundleId,
                testId,
                consentDebugInfo,
                placementsDebugInfo,
                availableAdNetworks,
                disabledAdNetworks,
                removedNetworks,
                unsupportedNetworks,
                extraSdks,
                deviceType,
                advertisingId
            )
        }

    /**
     * Returns null when consent is required but not granted for the ad ID; debugInfo then prints
     * "Unavailable".
     */
    private val advertisingId: String?
        get() = if (ConsentHelper.isConsentRequired) {
            if (ConsentHelper.addApptrHasConsentForAdId()) AdvertisingIdHelper.advertisingIdString else null
        } else {
            AdvertisingIdHelper.advertisingIdString
        }

    private fun addSDKIfClassExists(list: MutableList<String>, sdkName: String, className: String) {
        try {
            // Passing false skips static initialisers, so the probe loads the class without
            // running its code. A missing class lands in the empty catch and adds nothing.
            Class.forName(className, false, CMPImplementation::class.java.classLoader)
            list.add(sdkName)
        } catch (ignored: ClassNotFoundException) {
        }
    }

    val debugInfo: String
        get() {
            // A single snapshot is taken, so every section below reads consistent values.
            val debugInfoObject = debugInfoObject
            val result = StringBuilder()
            result.append("AATKit Version: ${Version.FULL_NAME}\n\n")
            // Each section follows the same rule: it is shown when no configuration is set, or
            // when its matching flag is true.
            if (configuration == null || configuration!!.showBundleId) {
                result.append("App ID: ")
                    .append(AdRequestParams.getAppID())
                    .append("\n")
            }
            if (configuration == null || configuration!!.showTestMode) {
                if (null != debugInfoObject.testBundleId) {
                    result.append("Using test bundle: ")
                        .append(debugInfoObject.testBundleId)
                        .append("\n\n")
                } else {
                    // This branch runs only without a test bundle, because the bundle takes
                    // precedence here as well; otherwise "Live Mode" is printed.
                    if (null != debugInfoObject.testId && debugInfoObject.testId != 0) {
                        result.append("Using test ID:")
                            .append(debugInfoObject.testId)
                            .append("\n\n")
                    } else {
                        result.append("Live Mode\n\n")
                    }
                }
            }
            if (configuration == null || configuration!!.showConsent) {
                result.append("Consent: ")
                    .append(debugInfoObject.consentInfo)
                    .append("\n")
            }
            if (configuration == null || configuration!!.showLoadedAndLoadingAds) {
                result.append("Currently loaded ads: \n")
                for (debugInfo in debugInfoObject.placementDebugInfo) {
                    // An empty placement type omits the header line, so the placement's details
                    // follow straight after the previous entry.
                    if (debugInfo.placementType.isNotEmpty()) {
                        result.append("Placement: ${debugInfo.placementType}\n")
                    }
                    result.append("\t Placement Name: ${debugInfo.placementName}\n")

                    val frequencyCapping = debugInfo.activeFrequencyCapping
                    if (frequencyCapping != null) {
                        result.append(
                            "\t Active Frequency Capping: ${
                                describeFrequencyCapping(
                                    frequencyCapping
                                )
                            }\n"
                        )
                    }
                    if (debugInfo.bannerAutoReloadInterval != 0L) {
                        result.append("\t Banner AutoReload Interval: ${debugInfo.bannerAutoReloadInterval}\n")
                    }
                    // RemainingTime is printed only alongside a nonzero initial delay.
                    if (debugInfo.initialDelay != 0L) {
                        result.append("\t InitialDelay: ${debugInfo.initialDelay}\n")
                        result.append("\t\t RemainingTime: ${debugInfo.remainingTime}\n")
                    }
                    result.append("\t IsAdQualityEnabled: ${debugInfo.isAdQualityActive}\n")
                    if (debugInfo.loadedAdNetworkName.isNotEmpty()) {
                        result.append("\t LoadedAdNetworkName: ${debugInfo.loadedAdNetworkName}\n")
                    }
                    result.append("\t IsLoadingNewAd: ${debugInfo.isLoadingNewAd}\n")
                    if (!debugInfo.lastShownAdNetworkName.isNullOrEmpty()) {
                        result.append("\t LastShownAdNetworkName: ${debugInfo.lastShownAdNetworkName}\n")
                    }
                    debugInfo.adsAttachedToLayout?.let {
                        if (it.isNotEmpty()) {
                            result.append("\t Ads attached to layout: ")
                            // joinToString uses its default ", " separator, giving one line of
                            // network names per placement.
                            result.append(it.joinToString { ad -> ad.config.network.name })
                            result.append("\n")
                        }
                    }
                }
            }
            if (configuration == null
                || configuration!!.showAvailableNetworks
            ) {
                // Each network list is skipped entirely when it is empty, header included.
                if (debugInfoObject.availableAdNetworks.isNotEmpty()) {
                    result.append("\nAvailable networks:\n")
                    for (network in debugInfoObject.availableAdNetworks) {
                        result.append(network.toString()).append("\n")
                    }
                }
            }
            if (configuration == null
                || configuration!!.showDisabledNetworks
            ) {
                if (debugInfoObject.disabledAdNetworks.isNotEmpty()) {
                    result.append("\nNetworks disabled from code:\n")
                    for (network in debugInfoObject.disabledAdNetworks) {
                        result.append(network.toString()).append("\n")
                    }
                }
            }
            if (configuration == null
                || configuration!!.showRemovedNetworkSDKs
            ) {
                if (debugInfoObject.removedAdNetworks.isNotEmpty()) {
                    result.append("\nNetworks with removed SDKs:\n")
                    for (network in debugInfoObject.removedAdNetworks) {
                        result.append(network.toString()).append("\n")
                    }
                }
            }
            if (configuration == null
                || configuration!!.showUnsupportedNetworks
            ) {
                if (debugInfoObject.unsupportedAdNetworks.isNotEmpty()) {
                    result.append("\nNetworks not supported on this device:\n")
                    for (network in debugInfoObject.unsupportedAdNetworks) {
                        result.append(network.toString()).append("\n")
                    }
                }
            }
            if (configuration == null || configuration!!.showExtraSDKs) {
                if (debugInfoObject.extraSDKs.isNotEmpty()) {
                    result.append("\nExtra SDKs:\n")
                    for (sdkName in debugInfoObject.extraSDKs) {
                        result.append(sdkName).append("\n")
                    }
                }
            }
            // Device type and advertising ID start with a newline instead of ending with one, so
            // the text has no trailing newline.
            if (configuration == null || configuration!!.showDeviceType) {
                result.append("\nDevice type: ")
                result.append(debugInfoObject.deviceType)
            }
            if (configuration == null || configuration!!.showAdvertisingId) {
                result.append("\nAdvertising ID: ${debugInfoObject.advertisingId ?: "Unavailable"}")
            }
            return result.toString()
        }

    /**
     * Supplies context on demand. A null activity makes showDebugDialog do nothing, and the
     * application is used only to look up the sensor service.
     */
    internal interface Delegate {
        val application: Application
        val activity: Activity?
    }
}

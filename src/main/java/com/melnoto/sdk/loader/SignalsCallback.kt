package com.melnoto.sdk.loader

import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.initialization.SdkInitGate
import com.melnoto.sdk.logging.d
import com.melnoto.sdk.request.RequestCallbackWrapper

/**
 * Callback that receives the collected DSP signals and sends the bid request
 * through [SdkInitGate], which runs it once the SDK is initialised.
 *
 * @param loader Ad loader.
 * @param configuration complete configuration.
 * @param bannerSize banner size object.
 */
internal class SignalsCallback(
    private val loader: AdLoader,
    private val configuration: RTBBannerRequestConfiguration,
    private val bannerSize: RTBBannerSize
) : Function2<Map<Any, Any>, List<*>, Unit> {
    /**
     * The errors list is not read; the request goes out with whatever signals were collected.
     */
    override fun invoke(signals: Map<Any, Any>, errors: List<*>) {
        loader.logger.d(
            "will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}"
        )
        val request = RequestCallbackWrapper(
            configuration = configuration,
            size = bannerSize,
            dataSignals = signals,
            requester = loader.requester
        )
        // Sending goes through the gate so a request made before SDK initialisation is run once it
        // finishes.
        SdkInitGate.tryInvoke(request)
    }
}

/*
 * Takes collected signals, builds a fullscreen signals request with the ad's request manager, and
 * then either runs it at once or queues it on SdkInitGate. The gate's lock covers both the
 * initialized check and the queueing. The messages argument is not used.
 */
package com.melnoto.sdk.signal

import com.melnoto.sdk.RTBFullscreenAd
import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.request.FullscreenSignalsRequest
import com.melnoto.sdk.setup.SdkInitGate

internal class FullscreenSignalsHandler(private val ad: RTBFullscreenAd,
                                        private val configuration: RTBFullscreenRequestConfiguration) : (Map<String, String>, List<String>) -> Unit {

    override fun invoke(signals: Map<String, String>, messages: List<String>) {
        val requestor = ad.requestManager
        val signalsLoadTask = FullscreenSignalsRequest(configuration, signals, requestor)
        synchronized(SdkInitGate) {
            if (SdkInitGate.INITIALIZED) {
                signalsLoadTask()
            } else {
                SdkInitGate.pendingCallbacks.add(signalsLoadTask)
            }
        }
    }
}

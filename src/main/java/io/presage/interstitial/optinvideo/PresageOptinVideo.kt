/*
 * Wraps an AdController2 set to the opt-in video format and passes load and show straight to it.
 * Listener callbacks reach the controller through a CallbackWrapper, and CallbackHolder keeps the
 * click callback so it survives whichever setter is called first.
 */
package io.presage.interstitial.optinvideo

import android.content.Context
import com.ogury.ed.OguryAdClickCallback
import com.ogury.ed.internal.AdController2
import com.ogury.ed.internal.AdFormat2
import com.ogury.ed.internal.CallbackHolder
import com.ogury.ed.internal.CallbackWrapper
import io.presage.common.AdConfig
import io.presage.interstitial.ui.InterstitialUi

@Deprecated("PresageOptinVideo is deprecated.")
class PresageOptinVideo(@JvmField val controller: AdController2) {

    constructor(context: Context, adConfig: AdConfig) : this(
        AdController2(context, adConfig, AdFormat2.OPTIN_VIDEO)
    )

    /**
     * False when the controller holds no loaded ad yet.
     */
    val isLoaded
        get() =controller.loadedAd?.loaded ?: false

    @JvmField
    val callbacks = CallbackHolder()


    fun setUserId(userId: String) {
        // The user id is not used by this ad format.
    }


    fun load() {
        controller.load()
    }

    fun show() {
        // Loads the interstitial UI object before showing the ad.
        InterstitialUi
        controller.show()
    }

    fun setOptinVideoCallback(callback: PresageOptinVideoCallback?) {
        val holder = callbacks
        val wrapper: CallbackWrapper?
        if (callback == null) {
            wrapper = null
        } else {
            // The new wrapper takes over the click callback set so far.
            wrapper = CallbackWrapper(callback)
            wrapper.adClickCallback = holder.adClickCallback
            holder.callbackWrapper = wrapper
        }
        controller.setAdCallback(wrapper)
        // Replaced on every call, even when callback is null, so the listener always matches the
        // latest callback passed in.
        controller.optinVideoListener = OptinVideoListener(callback)
    }

    fun setOnAdClickedCallback(callback: OguryAdClickCallback?) {
        val holder = callbacks
        // Reaches the wrapper already given to the controller; the next line keeps the callback
        // for wrappers made later.
        holder.callbackWrapper?.adClickCallback = callback
        holder.adClickCallback = callback
    }
}

/*
 * Holds a consent flag and a one-shot callback. Setting the flag or registering the callback both
 * trigger a re-check. The callback runs once consent is needed, and canCallNeedsUserInterface then
 * stays false.
 */
package com.taltator.addapptr.internal.module

internal object ManagedConsentManager {
    var consentoptin:Boolean  = false
        set(value) {
            field = value
            callbackInvoke()
        }
    var canCallNeedsUserInterface: Boolean  = true
        private set

    private var callbackToConsentNeedsUi: (() -> Unit)? = null

    fun setCallbackToConsentNeedsUi(callback: () -> Unit){
        callbackToConsentNeedsUi = callback
        callbackInvoke()
    }

    fun serverNeedConsent():Boolean
    {
        return consentoptin
    }


    private fun callbackInvoke(){
        if (canCallNeedsUserInterface && serverNeedConsent()) {
            canCallNeedsUserInterface = false
            callbackToConsentNeedsUi?.invoke()
        }
    }
}

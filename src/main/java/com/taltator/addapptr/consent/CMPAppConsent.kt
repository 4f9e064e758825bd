/*
 * Wraps the AppConsent SDK as a consent-management implementation. Construction checks that the
 * SDK classes are present, then reads the additional-consent string from the app's default shared
 * preferences. After that it initializes the SDK or reuses its existing instance and reports
 * success. A display request installs a notice listener, asks the SDK to show its notice and tells
 * the delegate when it appeared. If nothing was shown, a changed server notice clears consent and
 * retries. When the user answers, the listener rereads the partner list, maps the answer to a
 * managed consent state for the delegate and detaches itself.
 */
package com.taltator.addapptr.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.ManagedConsent
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.internal.CMPImplementation
import com.taltator.addapptr.internal.module.Logger
import com.sfbx.appconsentv3.AppConsent
import com.sfbx.appconsentv3.ui.AppConsentSDK
import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener
import com.sfbx.appconsentv3.ui.model.ACConfiguration
import com.sfbx.appconsentv3.ui.model.ACConsentStatus

internal class CMPAppConsent internal constructor(activity: Activity, private val appKey: String) : CMPImplementation() {

    private var delegate: CMPDelegate? = null
    /**
     * Provider ids parsed from the additional-consent string. Null means the string was absent,
     * which makes every network lookup return withheld.
     */
    private var enabledAdditionalPartners: List<String>? = null
    private var appConsent: AppConsent? = null

    companion object {
        private const val MORE_PARTNERS_STRING_KEY = "IABTCF_AddtlConsent"
    }

    init {
        val isPresent = checkRequiredClasses("com.sfbx.appconsentv3.AppConsent",
                "com.sfbx.appconsentv3.ui.AppConsentSDK",
                "com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener",
                "com.sfbx.appconsentv3.ui.model.ACConfiguration")

        if (isPresent) {
            // Parsed before the SDK is touched, so network lookups already reflect a choice stored
            // by an earlier session.
            updateMorePartnersData(activity)
            initCmpModule()
            onSuccessfulInitialization()
        }
    }

    override fun showIfNeeded(activity: Activity) = tryToDisplayCmpAndCheckUpdateIfNeeded()

    override fun editConsent(activity: Activity) {
        if (appConsent == null) {
            delegate?.onCMPFailedToShow(reason = "Consent form not ready")
        } else {
            setOnPresentNoticeListener()
            // Passes true here, where the regular display path in tryToDisplayCMP passes false.
            if (appConsent?.tryToDisplayNotice(true) == true) {
                delegate?.didShowCMP()
            }
        }
    }

    private fun updateMorePartnersData(context: Context) {
        val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

        val morePartnersString = preferences.getString(MORE_PARTNERS_STRING_KEY, null)
        // Reset first so that a string removed since the last read does not leave stale ids
        // behind.
        enabledAdditionalPartners = null

        if (morePartnersString != null) {
            // The greedy pattern removes everything up to the last tilde, so "1~89.1301" becomes
            // "89.1301" and then splits into "89" and "1301". A string without a tilde is kept
            // whole.
            val regex = Regex(".*~")
            val moreIds = regex.replaceFirst(morePartnersString, "")

            val morePartnersList: List<String> = moreIds.split(Regex("\\."))
            enabledAdditionalPartners = listOf(*morePartnersList.toTypedArray())
        } else if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "No more partners string found"))
        }
    }

    override fun reload(activity: Activity) {
        // no-op
    }

    override fun setDelegate(delegate: CMPDelegate) {
        this.delegate = delegate
    }

    /**
     * Each listed network maps to one fixed provider id, which is checked against the parsed
     * partner list. Unmapped networks are always treated as withheld.
     */
    public override fun getConsentForNetwork(network: AdNetwork) =
        when (network) {
            AdNetwork.APPLOVIN, AdNetwork.APPLOVINMAX -> readConsentForProviderId(1301)
            AdNetwork.FACEBOOK -> readConsentForProviderId(89)
            AdNetwork.PUBNATIVE -> readConsentForProviderId(2977)
            AdNetwork.IRONSOURCENEW -> readConsentForProviderId(2878)
            AdNetwork.UNITY -> readConsentForProviderId(3234)
            AdNetwork.VUNGLE2 -> readConsentForProviderId(2707)
            AdNetwork.KIDOZ -> readConsentForProviderId(3183)
            else -> {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.log(Log.WARN, Logger.formatMessage(this, "No mapping for network $network available, treating consent as withheld"))
                }
                NonIABConsent.WITHHELD
            }
        }

    private fun initCmpModule() {
        var configuration: ACConfiguration
        // If the SDK was already initialized elsewhere, the shared instance is reused without
        // attaching a listener or sending CMPNeedsUI. Display calls attach the listener later.
        if (!AppConsentSDK.isSdkInitialized()) {
            configuration = ACConfiguration.Builder()
                    .setForceApplyGDPR(true)
                    .setFullScreenMode(true)
                    .setNeedToDisplayValidationButtonsVertically(true).build()

            // This runs asynchronously. Until it fires, appConsent stays null, and editConsent
            // reports the form as not ready.
            AppConsentSDK.initialize(appKey, configuration) { appConsent: AppConsent ->
                this@CMPAppConsent.appConsent = appConsent
                setOnPresentNoticeListener()
                delegate?.CMPNeedsUI()
            }
        } else if (appConsent == null) {
            appConsent = AppConsentSDK.getInstance()
        }
    }

    private fun readConsentForProviderId(providerId: Int) =
            when {
                // A missing list means withheld, the same result as a missing id, but it also logs
                // a warning.
                enabledAdditionalPartners == null -> {
                    if (Logger.isLoggable(Log.WARN)) {
                        Logger.log(Log.WARN, Logger.formatMessage(this, "Enabled additional partners list is not available"))
                    }
                    NonIABConsent.WITHHELD
                }
                // Compared as text because the ids were parsed from a string, so provider 89
                // matches the entry "89".
                enabledAdditionalPartners?.contains(providerId.toString()) == true -> NonIABConsent.OBTAINED
                else -> NonIABConsent.WITHHELD
            }

    private fun removeCMPCallback() {
        appConsent?.setOnPresentNoticeListener(null)
    }

    private fun tryToDisplayCMP(): Boolean {
        // Set again first, because the previous listener removes itself after an error or a given
        // consent, and none is set when the SDK was already initialized.
        setOnPresentNoticeListener()
        // Returns false while the SDK instance is still null.
        val result = appConsent?.tryToDisplayNotice(false) ?: false
        if (result) {
            delegate?.didShowCMP()
        }
        return result
    }

    private fun setOnPresentNoticeListener() {
        appConsent?.setOnPresentNoticeListener(object : OnPresentNoticeListener {
            override fun presentConsentError(e: Throwable?) {
                delegate?.onCMPFailedToShow(reason=e?.localizedMessage ?: "Failed to present")
                removeCMPCallback()
            }

            override fun presentConsentGiven() {
                // Reread before notifying the delegate, so getConsentForNetwork already returns
                // the new answer when onConsentUpdated arrives.
                AATKit.getAdController()?.application?.let { updateMorePartnersData(it) }

                // any allowed consentable without full acceptance counts as custom consent
                val managedConsentState = when {
                    appConsent?.userAcceptAll() == true -> {
                        ManagedConsent.ManagedConsentState.OBTAINED
                    }
                    // If the user rejects everything, no consentable is ALLOWED and the result is
                    // WITHHELD. If one is allowed without accepting all, the result is CUSTOM. A
                    // null consentable list also yields WITHHELD.
                    appConsent?.getAllConsentables()?.filter{ it.status == ACConsentStatus.ALLOWED }.isNullOrEmpty() -> {
                        ManagedConsent.ManagedConsentState.WITHHELD
                    }
                    else -> {
                        ManagedConsent.ManagedConsentState.CUSTOM
                    }
                }
                delegate?.onConsentUpdated(managedConsentState)
                // The listener detaches after each answer, which is why every display path
                // reinstalls it first.
                removeCMPCallback()
            }
        })
    }

    private fun tryToDisplayCmpAndCheckUpdateIfNeeded() {
        // The server is only checked for a changed notice when the local call showed nothing.
        if (!tryToDisplayCMP()) {
            checkIfNoticeHasBeenUpdated()
        }
    }

    private fun checkIfNoticeHasBeenUpdated() {
        // Stored consent is cleared only when the server reports a changed notice, which forces
        // the retried display to ask again. The second lambda ignores the failure case.
        appConsent?.checkForUpdate({ serverNoticeChanged: Boolean ->
            if (serverNoticeChanged) {
                appConsent?.clearConsent()
                tryToDisplayCMP()
            }
        }) { }
    }
}

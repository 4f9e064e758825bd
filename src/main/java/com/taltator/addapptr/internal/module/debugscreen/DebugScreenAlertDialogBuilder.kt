/*
 * Builds the alert dialog for the debug screen, with all setup done in the constructor, so callers
 * only need to create and show the returned builder. The constructor inflates the dialog layout
 * and keeps at most one of three logo and header blocks, chosen by the configured alignment. It
 * then fills the message view with an HTML summary drawn from the debug info object. A null
 * configuration hides every logo block but shows every text section. The Close button reads the
 * checkbox only when clicked, and calls the disable callback before cancelling the dialog.
 */
package com.taltator.addapptr.internal.module.debugscreen

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.taltator.addapptr.AATKitDebugScreenConfiguration
import com.taltator.addapptr.AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment
import com.taltator.addapptr.R
import com.taltator.addapptr.internal.Version
import com.taltator.addapptr.internal.http.AdRequestParams

/**
 * The per-alignment branches call findViewById many times on the same layout, which is the pattern
 * Lint's CutPasteId check flags; here the ids differ in each branch.
 */
@SuppressLint("CutPasteId")
internal class DebugScreenAlertDialogBuilder(
    activity: Activity,
    private val configuration: AATKitDebugScreenConfiguration?,
    private val debugInfoObject: AATKitDebugInfo,
    disableDebugScreen: () -> Unit
) : AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) {

    init {
        val inflater = activity.layoutInflater
        // Inflated with a null parent because setView attaches the view to the dialog later.
        val dialogLayout = inflater.inflate(R.layout.aatkit_debug_dialog, null)
        setView(dialogLayout)

        // In each alignment branch, the other two logo blocks are set to GONE and only the chosen
        // block gets the title and logo.
        configuration?.let {
            when (it.logoAlignment) {
                AATKitShakeScreenLogoAlignment.Right -> {
                    dialogLayout.findViewById<ConstraintLayout>(R.id.logo_center).visibility = View.GONE
                    dialogLayout.findViewById<ConstraintLayout>(R.id.logo_left).visibility = View.GONE
                    dialogLayout.findViewById<TextView>(R.id.header_right).text = it.title
                    val logo = dialogLayout.findViewById<ConstraintLayout>(R.id.logo_right)
                        .findViewById<ImageView>(R.id.app_logo_right)
                    // A drawable takes precedence over a resource id; if neither is set, the
                    // ImageView keeps whatever the layout gave it.
                    if (it.appLogoDrawable != null) {
                        logo.setImageDrawable(it.appLogoDrawable)
                    } else if (it.appLogoFromResources != null) {
                        // The !! repeats the null check just made, since the property is read
                        // again here.
                        logo.setImageResource(it.appLogoFromResources!!)
                    }
                }
                AATKitShakeScreenLogoAlignment.Left -> {
                    dialogLayout.findViewById<ConstraintLayout>(R.id.logo_right).visibility = View.GONE
                    dialogLayout.findViewById<ConstraintLayout>(R.id.logo_center).visibility = View.GONE
                    dialogLayout.findViewById<TextView>(R.id.header_left).text = it.title
                    val logo = dialogLayout.findViewById<ConstraintLayout>(R.id.logo_left)
                        .findViewById<ImageView>(R.id.app_logo_left)
                    if (it.appLogoDrawable != null) {
                        logo.setImageDrawable(it.appLogoDrawable)
                    } else if (it.appLogoFromResources != null) {
                        logo.setImageResource(it.appLogoFromResources!!)
                    }
                }
                AATKitShakeScreenLogoAlignment.Center -> {
                    dialogLayout.findViewById<ConstraintLayout>(R.id.logo_right).visibility = View.GONE
                    dialogLayout.findViewById<ConstraintLayout>(R.id.logo_left).visibility = View.GONE
                    dialogLayout.findViewById<TextView>(R.id.header_center).text = it.title
                    val logo = dialogLayout.findViewById<ConstraintLayout>(R.id.logo_center)
                        .findViewById<ImageView>(R.id.app_logo_center)
                    if (it.appLogoDrawable != null) {
                        logo.setImageDrawable(it.appLogoDrawable)
                    } else if (it.appLogoFromResources != null) {
                        logo.setImageResource(it.appLogoFromResources!!)
                    }
                }
            }
        } ?: run {
            // With no configuration, all three logo blocks are hidden, so no title or logo appears
            // above the message.
            dialogLayout.findViewById<ConstraintLayout>(R.id.logo_right).visibility = View.GONE
            dialogLayout.findViewById<ConstraintLayout>(R.id.logo_center).visibility = View.GONE
            dialogLayout.findViewById<ConstraintLayout>(R.id.logo_left).visibility = View.GONE
        }

        val messageTextView = dialogLayout.findViewById<TextView>(R.id.debugDialogMessage)
        // Fills the message before the button is set; the text does not depend on the button.
        createHtmlFromDebugInfoObject(messageTextView)

        // The checkbox state is read at click time, so ticking it any time before Close counts.
        setNeutralButton("Close") { dialog, _ ->
            if (dialogLayout.findViewById<CheckBox>(R.id.doNotShowAgainCheckbox).isChecked) {
                // Runs before cancel, so the debug screen is disabled even if cancelling triggers
                // further handling.
                disableDebugScreen()
            }
            dialog.cancel()
        }
    }

    /**
     * Appends HTML fragments to one StringBuilder, with each section gated by its configuration
     * flag, where a null configuration enables every section. It then wraps the result in an
     * html/body document and parses it into styled text for the view.
     */
    private fun createHtmlFromDebugInfoObject(view: TextView) {
        val sb = StringBuilder()

        // AATKit Version
        sb.append("<b>AATKit Version: </b>")
        // The version line is always written, whatever the configuration says.
        sb.append(Version.FULL_NAME)
        sb.append("<br>")
        // Bundle ID
        if (configuration == null || configuration!!.showBundleId) {
            sb.append("<b>App ID: </b>")
            sb.append(AdRequestParams.getAppID())
            sb.append("<br>")
        }
        // Test mode
        if (configuration == null || configuration!!.showTestMode) {
            // A test bundle id takes priority over a test id. A testId of null or 0 means live
            // mode, while testId 5 gives "Using test ID: 5".
            if (debugInfoObject.testBundleId != null) {
                sb.append("<b>Using test bundle: </b>")
                sb.append(debugInfoObject.testBundleId)
                sb.append("<br>")
            } else if (debugInfoObject.testId == 0 || debugInfoObject.testId == null) {
                sb.append("<b>Live Mode</b><br>")
            } else {
                sb.append("<b>Using test ID: </b>")
                sb.append(debugInfoObject.testId)
                sb.append("<br>")
            }
        }
        // Consent
        if (configuration == null || configuration!!.showConsent) {
            sb.append("<b>Consent: </b>")
            // A missing consent value is shown as the literal text "null".
            sb.append(debugInfoObject.consentInfo ?: "null")
            // The double break separates the header facts from the per-placement list below.
            sb.append("<br><br>")
        }
        // Ad info
        if (configuration == null || configuration!!.showLoadedAndLoadingAds) {
            sb.append("<b>Currently loaded ads: </b><br>")
            // With no placements, only the "Currently loaded ads" heading is printed.
            for (info in debugInfoObject.placementDebugInfo) {
                // When the type is empty, that placement's block starts directly with its name
                // line.
                if (info.placementType.isNotEmpty()) {
                    sb.append("Placement: ${info.placementType}<br>")
                }
                sb.append("\t Placement Name: ${info.placementName}<br>")
                info.activeFrequencyCapping?.let {
                    sb.append(
                        "\t Active Frequency Capping: " +
                                DebugScreenHelper.describeFrequencyCapping(it).replace("\n", "<br>") + "<br>"
                    )
                }
                // A value of 0 is treated as unset and the line is skipped.
                if (info.bannerAutoReloadInterval != 0L) {
                    sb.append("\t Banner AutoReload Interval: ${info.bannerAutoReloadInterval}<br>")
                }
                // A zero initial delay also hides the remaining-time line, since both sit in this
                // branch.
                if (info.initialDelay != 0L) {
                    sb.append("\t InitialDelay: ${info.initialDelay}<br>")
                    sb.append("\t\t RemainingTime: ${info.remainingTime}<br>")
                }
                sb.append("\t IsAdQualityEnabled: ${info.isAdQualityActive}<br>")
                if (info.loadedAdNetworkName.isNotEmpty()) {
                    sb.append("\t LoadedAdNetworkName: ${info.loadedAdNetworkName}<br>")
                }
                sb.append("\t IsLoadingNewAd: ${info.isLoadingNewAd}<br>")
                if (!info.lastShownAdNetworkName.isNullOrEmpty()) {
                    sb.append("\t LastShownAdNetworkName: ${info.lastShownAdNetworkName}<br>")
                }
                val attachedAds = info.adsAttachedToLayout
                if (!attachedAds.isNullOrEmpty()) {
                    sb.append("\t Ads attached to layout: ")
                    // joinToString uses its default ", " separator, so two attached ads from
                    // networks A and B read "A, B".
                    sb.append(attachedAds.joinToString { it.config.network.name })
                    sb.append("<br>")
                }
            }
        }
        if (configuration == null || configuration!!.showAvailableNetworks) {
            // An empty list skips the whole section, heading included; the same holds for the
            // three network lists and the extra SDK list below.
            if (!debugInfoObject.availableAdNetworks.isEmpty()) {
                sb.append("<br><b>Available networks:</b><br>")
                for (network in debugInfoObject.availableAdNetworks) {
                    // Each entry is written with its toString form, one per line.
                    sb.append(network.toString())
                    sb.append("<br>")
                }
            }
        }
        if (configuration == null || configuration!!.showDisabledNetworks) {
            if (!debugInfoObject.disabledAdNetworks.isEmpty()) {
                sb.append("<br><b>Networks disabled from code:</b><br>")
                for (network in debugInfoObject.disabledAdNetworks) {
                    sb.append(network.toString())
                    sb.append("<br>")
                }
            }
        }
        if (configuration == null || configuration!!.showRemovedNetworkSDKs) {
            if (!debugInfoObject.removedAdNetworks.isEmpty()) {
                sb.append("<br><b>Networks with removed SDKs:</b><br>")
                for (network in debugInfoObject.removedAdNetworks) {
                    sb.append(network.toString())
                    sb.append("<br>")
                }
            }
        }
        if (configuration == null || configuration!!.showUnsupportedNetworks) {
            if (!debugInfoObject.unsupportedAdNetworks.isEmpty()) {
                sb.append("<br><b>Networks not supported on this device:</b><br>")
                for (network in debugInfoObject.unsupportedAdNetworks) {
                    sb.append(network.toString())
                    sb.append("<br>")
                }
            }
        }
        if (configuration == null || configuration!!.showExtraSDKs) {
            if (!debugInfoObject.extraSDKs.isEmpty()) {
                sb.append("<br><b>Extra SDKs:</b><br>")
                for (sdk in debugInfoObject.extraSDKs) {
                    sb.append(sdk)
                    sb.append("<br>")
                }
            }
        }
        if (configuration == null || configuration!!.showAdvertisingId) {
            // This line and the device type line begin with <br> instead of ending with one,
            // because they are the last items written.
            sb.append("<br><b>Advertising ID: </b>")
            sb.append(
                if (debugInfoObject.advertisingId == null) "Unavailable" else debugInfoObject.advertisingId
            )
        }
        if (configuration == null || configuration!!.showDeviceType) {
            sb.append("<br><b>Device type: </b>")
            sb.append(debugInfoObject.deviceType)
        }
        // The body content is wrapped in an XML declaration and html/body tags before parsing.
        var html = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<html><body>")
        html += sb
        html += "</body></html>"
        // From API 24 (N) the flag-taking overload is used in compact mode; older devices use the
        // legacy overload. Both pass null for the image getter and the tag handler.
        view.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT,
                null,
                null
            ) else Html.fromHtml(html, null, null)
        // Makes the text selectable so users can copy values such as the advertising ID.
        view.setTextIsSelectable(true)
    }
}

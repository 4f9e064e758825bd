/*
 * Validates an MRAID storePicture request and asks the user to confirm it before any download
 * starts. All the work starts in the constructor, whose init stores the feature map and then shows
 * the dialog. The URL must be non-empty, the storePicture feature must be present and the URL must
 * parse; missing dialog texts get defaults. Confirming starts a StorePictureTask with this handler
 * as its callback, and its result comes back through onTaskFinished. Declining or cancelling fires
 * an error event to the ad. Every failure is logged remotely through logFailure.
 */
package com.zendelia.visx.sdk.mraid.storepicture

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.net.MalformedURLException
import java.net.URL

class StorePictureHandler(
  private val manager: VisxAdSDKManager,
  private val url: String?,
  private var message: String?,
  private var positiveLabel: String?,
  private var negativeLabel: String?,
  supportedNativeFeatures: HashMap<String, Any>
) : StorePictureTask.Callback {

  private var supportedNativeFeatures: Map<String, Any>? = null

  init {
    this.supportedNativeFeatures = supportedNativeFeatures
    showConfirmDialog()
  }

  private fun showConfirmDialog() {
    if (url == null || url.isEmpty()) {
      logFailure("URL String null or empty")
      return
    }

    // Only a value equal to Boolean true passes, so a missing key or a value such as the string
    // "true" stops the request.
    if (supportedNativeFeatures?.get("storePicture") != true) {
      logFailure("Device does not supports the MRAID storePicture method")
      return
    }

    // A malformed URL fires an error event, logs the stack trace and returns before any dialog is
    // shown.
    val connectionUrl: URL = try {
      URL(url)
    } catch (e: MalformedURLException) {
      manager.adView?.fireErrorEvent("Image URL is malformed.", "storePicture")
      val stackTrace = Log.getStackTraceString(e)
      logFailure(stackTrace)
      return
    }

    if (message == null) {
      message = "Do you want to save this picture to your device?"
    }
    if (positiveLabel == null) {
      positiveLabel = "yes"
    }
    if (negativeLabel == null) {
      negativeLabel = "no"
    }


    // Interstitials take their context out of the shared cache
    val context: Context = if (manager.isInterstitial) {
      (VisxAdSDKManager.adStateCache.remove("context.key") as Context?)!!
    } else {
      // The cache entry is removed, so each cached context serves a single dialog.
      manager.context
    }

    val dialog = AlertDialog.Builder(context).create()
    dialog.setMessage(message)

    dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel) { _, _ ->
      downloadOnConfirm(connectionUrl, context, this)
    }

    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel) { _, _ ->
      onNegativeClick(this)
    }

    dialog.setOnCancelListener {
      onCancel(this)
    }
    dialog.show()
    // Both trackers report that the ad left the application as soon as the dialog shows, before
    // the user answers.
    manager.actionTracker.onAdLeftApplication()
    manager.internalTracker.onAdLeftApplication()
  }

  override fun onTaskFinished(outcome: StorePictureTaskOutcome?) {
    val outcomeMessage: String? = outcome?.message
    // SUCCESS is the only outcome without a message, so the final else runs only for a null
    // outcome.
    if (outcome == StorePictureTaskOutcome.SUCCESS) {
      val action = HashMap<String, String>()
      action["action"] = "storePicture"
      manager.adView?.fireEvent("success", action)
    } else if (outcomeMessage != null) {
      manager.adView?.fireErrorEvent(outcomeMessage, "storePicture")
      logFailure(outcomeMessage)
    } else {
      Log.w("VISX_SDK --->", "Error message in onTaskFinished for PictureStoring is null")
    }
  }

  private fun logFailure(detailedError: String) {
    VISXLog.logEvent(
      LogType.REMOTE_LOGGING,
      "StorePictureHandler",
      "MraidStorePictureFailed " + "$detailedError",
      VisxLogLevel.INFO,
      "storePicture",
      manager
    )
  }

  companion object {
    private fun downloadOnConfirm(
      url: URL,
      context: Context?,
      handler: StorePictureHandler?
    ) {
      // The task starts its download from its own init, so constructing it is enough.
      StorePictureTask(url, context!!, handler!!)
    }

    private fun onNegativeClick(handler: StorePictureHandler?) {
      handler?.manager?.adView?.fireErrorEvent("User does not permit storing this picture.", "storePicture")
      handler?. logFailure("User does not permit storing this picture.")
    }

    /**
     * Cancelling the dialog, for example with the back key, is reported the same way as declining.
     */
    private fun onCancel(handler: StorePictureHandler?) {
      handler?.manager?.adView?.fireErrorEvent("User does not permit storing this picture.", "storePicture")
      handler?. logFailure("User does not permit storing this picture.")
    }


  }
}

/*
 * Controls the ad's close button and hides the ad, working through the manager's close region, ad
 * view and container. scheduleHide posts the hide step to the UI thread. That step turns the close
 * region off and sets the HIDDEN MRAID state on both the manager and the ad view. It then shrinks
 * the container wrapper to 0 by 0 and, for interstitials, reports the modal as closed. A null ad
 * view only produces a warning or a remote error log.
 */
package com.zendelia.visx.sdk.mraid.close

import android.util.Log
import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.display.SizeManager

object CloseHandler {
  @JvmStatic
  fun scheduleHide(manager: VisxAdSDKManager) {
    // The hide step changes views, so it runs on the UI thread; the same manager is passed as both
    // parameters.
    manager.runOnUiThread {
      hideAd(manager, manager)
    }
  }

  @JvmStatic
  fun setCloseRegionActive(manager: VisxAdSDKManager, isActive: Boolean) {
    if (manager.adView != null) {
      val closeRegion = manager.closeRegion
      closeRegion?.setCloseRegionActive(isActive)
    } else {
      Log.w("VISX_SDK --->", "VisxAdView is null when setCloseRegionActive() is called " )
    }
  }


  private fun hideAd(manager: VisxAdSDKManager, scopedManager: VisxAdSDKManager) {
    setCloseRegionActive(manager, false)
    val mraidState = MraidProperties.State.HIDDEN

    // Without an ad view, only the close region is switched off; state and container size stay
    // unchanged.
    if (scopedManager.adView != null) {
      scopedManager.mraidState = mraidState
      scopedManager.adView?.setState(mraidState)

      SizeManager.setViewSize(scopedManager.containerWrapper, 0, 0)

      if (scopedManager.isInterstitial) {
        scopedManager.notifyModalClosed()
      }
    }
  }

  @JvmStatic
  fun setCloseButtonVisibility(manager: VisxAdSDKManager, visible: Boolean) {
    // Visibility and button state are set even when the ad view is null; only the sizing below
    // depends on it.
    manager.closeRegion?.visibility = if (visible) View.VISIBLE else View.GONE
    manager.closeRegion?.setCloseButtonVisible(visible)
    manager.closeRegion?.refreshCloseButton()

    if (manager.adView != null) {
      val closeRegion = manager.closeRegion
      closeRegion?.apply {
        // The close region becomes a square 50 units wide scaled by densityScale; for example, 2.0
        // gives 100 by 100 pixels.
        layoutParams.height = (50 * densityScale).toInt()
        layoutParams.width = layoutParams.height
      }
    } else {
      VISXLog.logEvent(LogType.REMOTE_ERROR,
        "CloseHandler",
        "CloseButtonFailed : " + "VisxAdView is null.",
        VisxLogLevel.ERROR,
        "setCloseButtonVisibility",
        manager)
    }
  }
}

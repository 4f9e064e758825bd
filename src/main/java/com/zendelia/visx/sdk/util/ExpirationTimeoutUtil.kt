package com.zendelia.visx.sdk.util

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

object ExpirationTimeoutUtil {
    /**
     * the expiration timeout, -1 by default
     */
    var defaultExpiration: Int = -1

    /**
     * Returns a runnable that will notify that the ad is expired
     * @param actionTracker the internal action tracker
     * @param manager       the manager
     * @return a runnable that will notify that the ad is expired and is basically used as a timeout
     * callback
     */
    fun createExpirationRunnable(
        actionTracker: InternalActionTrackerImpl,
        manager: VisxAdSDKManager
    ): Runnable {
        return Runnable { notifyAdExpired(actionTracker, manager) }
    }

    fun notifyAdExpired(actionTracker: InternalActionTrackerImpl, manager: VisxAdSDKManager) {
        // Expiry is reported only when the tracker has a valid size, so an ad without one expires
        // silently.
        if (actionTracker.hasValidSize) {
            VISXLog.logEvent(
                LogType.CONSOLE_REMOTE_LOGGING, "ExpirationTimeoutUtil",
                "AdViewHasExpired",
                VisxLogLevel.NOTICE, "startExpirationTimeout", manager
            )
            // Reported as a load failure with code 501; the tracker used here is the manager's,
            // not the actionTracker parameter.
            manager.actionTracker.onAdLoadingFailed(
                manager,
                "VIS.X: Ad has been rendered but impression is already expired. Please make sure to display called ads within expiration timeout. Get in touch with Northwind additional support.",
                501,
                true
            )
        }
    }
}

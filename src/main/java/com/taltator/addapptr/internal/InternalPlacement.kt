/*
 * Contract that a placement offers to the SDK internals: receiving downloaded configs, lifecycle
 * callbacks (pause, resume with an activity, destroy), statistics listener access, debug info and
 * its name.
 */
package com.taltator.addapptr.internal

import android.app.Activity
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.internal.config.Config
import com.taltator.addapptr.internal.config.PlacementConfig
import com.taltator.addapptr.internal.module.debugscreen.PlacementDebugInfo

internal interface InternalPlacement {
    fun distributeAdConfigsWithSize(config: Config)
    fun configsFinishedDownloading()
    fun onConfigDownloaded(configs: List<PlacementConfig>?)
    fun isActivityResumed(): Boolean
    fun getStatisticsListener(): AATKit.StatisticsListener?
    fun setStatisticsListener(listener: AATKit.StatisticsListener?)
    fun getDebugInfo(): PlacementDebugInfo
    fun onPause()
    fun onResume(activity: Activity)
    fun destroy()

    fun getName(): String
}

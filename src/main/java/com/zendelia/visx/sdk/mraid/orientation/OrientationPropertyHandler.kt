/*
 * Holds an ad's orientation settings and applies them to the manager's activity. reset sets the
 * defaults and runs on construction; callers then set forceOrientation and allowOrientationChange
 * before calling applyOrientation. That method records the activity's requested orientation once,
 * then requests portrait, landscape, or a fixed orientation matching the current display rotation.
 * locked is only written by reset here and is never read in this class.
 */
package com.zendelia.visx.sdk.mraid.orientation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.Display
import android.view.Surface
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.display.DisplayUtil

class OrientationPropertyHandler(val manager: VisxAdSDKManager) {
    /**
     * Matched against portrait, landscape and none. Any other value, including null or none with
     * changes disallowed, takes the rotation-based branch of applyOrientation.
     */
    var forceOrientation: String? = null
    /**
     * Has effect only when paired with forceOrientation none, in which case applyOrientation
     * returns without changing anything.
     */
    var allowOrientationChange = false
    /**
     * Holds the -999 marker until applyOrientation first records the activity's requested
     * orientation, or -11 when there is no activity.
     */
    var originalOrientation: Int = 0
    var locked: Boolean = false

    init {
        reset()
    }

    // Force orientation
    fun applyOrientation() {
        // The state after reset stops here, so nothing is requested until a force value is set or
        // changes are disallowed.
        if (allowOrientationChange && forceOrientation == "none") return
        val activity: Activity? = manager.activity

        //remember the original orientation
        if (originalOrientation == MraidOrientationActivityInfo.SCREEN_ORIENTATION_CURRENT_DISPLAY_ID) {
            originalOrientation =
                if ((activity != null)) activity.requestedOrientation else -11
        }
        //Set orientation
        if (forceOrientation == "portrait") {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (forceOrientation == "landscape") {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        } else {
            if (activity != null) {
                val currentDisplay: Display? = DisplayUtil.getDisplay(activity)
                val rotation: Int = currentDisplay?.rotation ?: -1
                val orientationToSet: Int
                // True when the device is taller than wide in its natural rotation, e.g. 1080 wide
                // by 2340 high at rotation 0. Equal sides or a null display (rotation -1) give
                // false.
                val isPhoneAndroid =
                    ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (DisplayUtil.getScreenHeightPixels(
                        activity
                    ) > DisplayUtil.getScreenWidthPixels(activity))
                            || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (DisplayUtil.getScreenHeightPixels(
                        activity
                    ) < DisplayUtil.getScreenWidthPixels(activity)))
                // Maps the display rotation to a fixed orientation, for example rotation 90 on a
                // portrait-natural device gives LANDSCAPE, on a landscape-natural device
                // REVERSE_PORTRAIT. A missing display (rotation -1) takes the rotation-0 mapping.
                when (rotation) {
                    Surface.ROTATION_0 ->                         // = 0
                        orientationToSet =
                            if (isPhoneAndroid) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                    Surface.ROTATION_90 ->                         // = 1
                        orientationToSet =
                            if (isPhoneAndroid) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

                    Surface.ROTATION_180 ->                         // = 2
                        orientationToSet =
                            if (isPhoneAndroid) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

                    Surface.ROTATION_270 -> orientationToSet =
                        if (isPhoneAndroid) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> orientationToSet =
                        if (isPhoneAndroid) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                // Pins the activity to its current rotation so further device turns no longer
                // rotate it.
                activity.setRequestedOrientation(orientationToSet)
            } else {
                Log.w(
                    "VISX_SDK --->",
                    "OrientationPropertiesHandler -> Activity from Context for obtaining orientation is null"
                )
            }
        }
    }

    //Resets orientation properties to default
    fun reset() {
        forceOrientation = "none"
        allowOrientationChange = true
        originalOrientation = MraidOrientationActivityInfo.SCREEN_ORIENTATION_CURRENT_DISPLAY_ID
        locked = false
    }
}

/**
 * holds the marker value for an original orientation that was not stored yet
 */
private class MraidOrientationActivityInfo {
    companion object {
        const val SCREEN_ORIENTATION_CURRENT_DISPLAY_ID: Int = -999
    }
}

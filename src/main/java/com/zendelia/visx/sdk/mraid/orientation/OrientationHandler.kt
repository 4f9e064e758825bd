/*
 * Turns the orientation in a context's current resource configuration into landscape, portrait or
 * unknown. Any other code, such as undefined, keeps unknown and is logged at verbose level.
 */
package com.zendelia.visx.sdk.mraid.orientation

import android.content.Context
import android.content.res.Configuration
import android.util.Log

object OrientationHandler {
    fun getOrientationName(context: Context): String {
        var supportedOrientation = "unknown" //Orientation names: portrait, landscape or unknown
        // This is the configuration's current value, not an orientation the activity requested.
        val displayOrientation = context.getResources().getConfiguration().orientation
        when (displayOrientation) {
            Configuration.ORIENTATION_LANDSCAPE -> supportedOrientation = "landscape"
            Configuration.ORIENTATION_PORTRAIT -> supportedOrientation = "portrait"
            else -> Log.v(
                TAG,
                "initOrientation(): UNKNOWN, orientation code: $displayOrientation"
            )
        }
        return supportedOrientation
    }

    private const val TAG: String = "OrientationHandler"
}

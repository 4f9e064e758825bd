package com.zendelia.visx.sdk.mraid

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "PlayVideoHandler"

/**
 * An Object responsible for manipulating Ad View etc. and play a video in order to be presented to the AdView.
 */
object PlayVideoHandler {
    /**
     * Responsible for video playing.
     *
     * @param manager the ad sdk manager.
     * @param uri the string of the uri.
     */
    fun play(manager: VisxAdSDKManager, uri: String?) {
        // This throws if the manager has no activity, so callers need one attached.
        val activity = manager.activity!!
        val window = activity.window
        var hwaNotFound = true
        if (window != null) {
            // A window-level hardware acceleration flag means the manifest check is skipped.
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED != 0) {
                hwaNotFound = false
            }
        } else {
            Log.i("VISX_SDK --->", "Hardware acceleration not found in Activity")
        }

        // Check for hardware acceleration in the Manifest
        var hwaUnknown = true
        // The manifest is consulted only when the window flag is absent; a failed lookup leaves
        // the state unknown.
        if (hwaNotFound) {
            val info = try {
                activity.packageManager.getActivityInfo(
                    activity.componentName,
                    0
                )
            } catch (e: PackageManager.NameNotFoundException) {
                Log.i("VISX_SDK --->", "Hardware accelerated not found in MANIFEST")
                null
            }
            if (info != null) {
                if (info.flags and ActivityInfo.FLAG_HARDWARE_ACCELERATED != 0) {
                    hwaUnknown = false
                }
            }
        }

        // The flag is forced on the window only when neither the window nor the manifest shows it.
        if (hwaNotFound && hwaUnknown) {
            manager.activity?.let {
                it.runOnUiThread {
                    enableHardwareAcceleration(
                        manager
                    )
                }
            }
        }

        //make sure the URI string is not empty
        if (uri != null && !uri.isEmpty()) {
            //determine the type of media the url represents
            var uriType = ""
            try {
                val mediaUrl = URL(uri)
                // Opening the connection and reading a header does network I/O, so this is not
                // meant for the main thread.
                val connection = mediaUrl.openConnection()
                // A missing header becomes an empty string, which is then treated as not a video.
                uriType = connection.getHeaderField("Content-Type") ?: ""
                // Only the header is needed, so the connection is closed here.
                (connection as? HttpURLConnection)?.disconnect()
            } catch (e: IOException) {
                uriType = ""

                VISXLog.log(
                    LogType.REMOTE_LOGGING,
                    TAG, "MraidPlayVideoFailed : " + Log.getStackTraceString(
                        e
                    ), VisxLogLevel.INFO, "play", manager
                )
            }

            //only call native video player if url is of type video/mp4
            if (uriType == "video/mp4") {
                val videoIntent = Intent(Intent.ACTION_VIEW)
                videoIntent.setDataAndType(Uri.parse(uri), "video/mp4")
                // This starts from the manager's context; a non-activity context may need a
                // new-task flag.
                manager.context.startActivity(videoIntent)


                VISXLog.log(
                    LogType.REMOTE_LOGGING, TAG, "MraidPlayVideoStarted",
                    VisxLogLevel.DEBUG, "play", manager
                )
            } else {

                VISXLog.log(
                    LogType.REMOTE_LOGGING,
                    TAG,
                    "MraidPlayVideoFailed : Provided URL is not a video.",
                    VisxLogLevel.INFO,
                    "play",
                    manager
                )
            }
        } else {

            VISXLog.log(
                LogType.REMOTE_LOGGING, TAG,
                "MraidPlayVideoFailed : URI String for video is NULL or empty. Native video player not called.",
                VisxLogLevel.INFO, "play", manager
            )
        }
    }

    /**
     * Handle acceleration for hardware.
     *
     * @param visxAdSDKManager the ad sdk manager.
     */
    private fun enableHardwareAcceleration(visxAdSDKManager: VisxAdSDKManager?) {
        visxAdSDKManager?.activity?.let {
            // Setting the flag in both mask and value turns hardware acceleration on and leaves
            // other flags unchanged.
            val window = it.window
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        }
    }
}

/*
 * Builds a fresh map from feature key to availability for a context. sms follows whether the
 * package manager reports telephony, and storePicture follows whether the caller or the app holds
 * the external storage write permission. tel, calendar, inlineVideo and location are always true.
 */
package com.zendelia.visx.sdk.mraid.nativefeature

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object NativeFeatureUtil {
    // default support
    fun getSupportedFeatures(context: Context): HashMap<String?, Boolean?>? {
        val supportedFeatures: HashMap<String?, Boolean?> = HashMap<String?, Boolean?>()

        supportedFeatures["sms"] =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

        supportedFeatures["tel"] = true

        supportedFeatures["calendar"] = true

        // storePicture - depends on the write permission
        supportedFeatures["storePicture"] =
            PackageManager.PERMISSION_GRANTED ==
                    context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        supportedFeatures["inlineVideo"] = true

        supportedFeatures["location"] = true

        return supportedFeatures
    }
}

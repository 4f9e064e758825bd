/*
 * Builds a nested JSON object that describes the app, creative, device, placement and user, using
 * values from a VisxAdSDKManager and from Android system state. The constructor creates one empty
 * child object for each category except NONE. put then writes each key into the matching child
 * object, or into the root for NONE, and logs a JSONException instead of throwing it. populate
 * runs on a constructed instance and fills every category in one pass, leaving the result in json.
 * hasStoredRemoteConfig reads the default shared preferences and can be called without an
 * instance.
 */
package com.zendelia.visx.sdk.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.preference.PreferenceManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.mraid.orientation.OrientationHandler
import com.zendelia.visx.sdk.util.display.DisplayUtil
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Class to store and contain the data for the JSON environment object.
 *
 * JSONEnv.kt
 */
internal class JSONEnv() {

    /**
     * Each value string is the key of a child object in json; NONE has no child object and stands
     * for the root.
     */
    enum class Category(val value: String) {
        NONE("none"),
        APP("app"),
        CREATIVE("creative"),
        DEVICE("device"),
        PLACEMENT("placement"),
        USER("user")
    }

    /**
     * Because json is a mutable public field, assigning a new object drops the category children,
     * and every later put outside NONE would then fail and only be logged.
     */
    @JvmField
    var json: JSONObject = JSONObject()

    /**
     * Every category object exists up front so put can call getJSONObject without a missing-key
     * failure.
     */
    init {
        json.put(Category.APP.value, JSONObject())
        json.put(Category.CREATIVE.value, JSONObject())
        json.put(Category.DEVICE.value, JSONObject())
        json.put(Category.PLACEMENT.value, JSONObject())
        json.put(Category.USER.value, JSONObject())
    }

    companion object {
        @JvmStatic
        fun hasStoredRemoteConfig(context: Context): Boolean {
            // Only checks whether something is stored; the content is never parsed or validated
            // here.
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // With the key absent, or a stored empty string, this returns false.
            val storedConfig = sharedPref.getString("json.shared.pref.key", "")
            return (storedConfig != null && storedConfig.isNotEmpty())
        }
    }

    /**
     * A repeated category and key overwrites the earlier value, because JSONObject.put replaces
     * existing mappings; non-finite double values raise a JSONException that ends up in the log.
     */
    fun put(category: Category, key: String, value: Any) {
        try {
            when {
                // Top level category will put @key:value directly into top level JSON object
                category == Category.NONE -> json.put(key, value)
                // Content category will put @key:value into the content category JSON object
                else -> json.getJSONObject(category.value).put(key, value)
            }
        } catch (e: JSONException) {
            VISXLog.logError("JSON_ENV.put() exception: " + e.message)
        }
    }

    fun populate(manager: VisxAdSDKManager) {
        val context = manager.context

        put(category = Category.APP, key = "platform", value = manager.platform)
        put(category = Category.APP, key = "hasRemoteConfig",
            value = hasStoredRemoteConfig(context))
        put(category = Category.APP, key = "appName",
            value = Util.getAppName(context) ?: "App name could not be acquired")
        put(category = Category.APP, key = "appVersion",
            value = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package cannot be found, appVersion is stored as an empty string after the
            // stack trace is printed.
            e.printStackTrace()
            ""
        })
        put(category = Category.APP, key = "minTarget", value = let {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_ACTIVITIES
            )
            // ApplicationInfo.minSdkVersion exists only from API 24, so older devices report 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packageInfo.applicationInfo.minSdkVersion.toLong()
            } else {
                1L
            }
        })

        put(category = Category.CREATIVE, key = "placementType",
            value = manager.placementType)

        put(category = Category.DEVICE, key = "os", value = "Android")
        put(category = Category.DEVICE, key = "osVersion",
            value = Build.VERSION.RELEASE)
        put(category = Category.DEVICE, key = "orientation",
            value = OrientationHandler.getOrientationName(context))
        // Width and height are stored as doubles, and each comes from its own getAbsoluteSize
        // call.
        put(category = Category.DEVICE, key = "screenSize", value = let {
            JSONObject().apply {
                put("width", DisplayUtil.getAbsoluteSize(context).width.toDouble())
                put("height", DisplayUtil.getAbsoluteSize(context).height.toDouble())
            }
        })
        put(category = Category.DEVICE, key = "manufacturer",
            value = Build.MANUFACTURER)
        put(category = Category.DEVICE, key = "model",
            value = Build.MODEL)
        put(category = Category.DEVICE, key = "browserLanguage",
            value = Locale.getDefault().language)

        // Stores the simple class name of the anchor view, or an empty string when no anchor view
        // is set.
        put(category = Category.PLACEMENT, key = "anchorViewType",
            value = manager.anchorView?.javaClass?.simpleName ?: "")
        // Stores sizeFactorA under width and sizeFactorB under height.
        put(category = Category.PLACEMENT, key = "publisherSize", value = let {
            JSONObject().apply {
                put("width", manager.sizeFactorA)
                put("height", manager.sizeFactorB)
            }
        })
        put(category = Category.PLACEMENT, key = "isMediation", value = false)

        put(category = Category.PLACEMENT, key = "auid",
            value = manager.adUnitId)

        put(category = Category.USER, key = "idType", value = "aaid")
        // Reads the IAB TCF consent string key from the default preferences; a missing or null
        // value becomes an empty string.
        put(category = Category.USER, key = "consentString",
            value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("IABTCF_TCString", "") ?: "")
    }
}

package com.zendelia.visx.sdk.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers that encapsulate some basic JSONObject operations on keys.
 *
 * JSONUtil.kt
 */
internal object JSONUtil {
    /**
     * A missing key yields an empty array, but a present non-array value still throws
     * JSONException.
     */
    @JvmStatic
    fun getArrayOrEmpty(jsonObject: JSONObject, key: String): JSONArray =
        if (jsonObject.has(key)) jsonObject.getJSONArray(key) else JSONArray()

    /**
     * Missing key yields ""; getString converts a present non-string value to its text form.
     */
    @JvmStatic
    fun getStringOrEmpty(jsonObject: JSONObject, key: String): String =
        if (jsonObject.has(key)) jsonObject.getString(key) else ""
}

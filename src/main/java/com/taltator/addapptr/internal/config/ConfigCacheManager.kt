/*
 * Keeps downloaded config rules in shared preferences together with the time they were saved and a
 * protocol version. From the saved time it decides whether the cache or the API should be tried
 * first. getTimeStampRules reads only the timestamp entry, which is written only by writeTimeStamp
 * and not by writeRules. clearCacheRules removes all three entries.
 */
package com.taltator.addapptr.internal.config

import android.util.Log
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.SharedPreferencesHelper

/**
 * ConfigCacheManager - manages config cache
 */
object ConfigCacheManager {

    enum class ConfigCacheState {
        USE_CACHE_FIRST,
        USE_API_FIRST,
        USE_API_ONLY
    }

    private const val SHARED_PREFERENCES_RULES_TIMESTAMP_PREFIX = "aatkit_cached_rules_timestamp_"
    private const val SHARED_PREFERENCES_RULES_PREFIX = "aatkit_cached_rules_"
    private const val SHARED_PREFERENCES_RULES_PROTOCOLVERSION_PREFIX = "aatkit_cached_rules_protocol_" // Version of kitty protocol
    /**
     * These are 36 hours and 14 days in milliseconds; the first product fits in an Int, and the
     * 14L makes the second product a Long.
     */
    private const val TIME_TO_TRY_DOWNLOAD_NEW_CONFIG: Long = 1000 * 3600 * 36  // in millis
    private const val TIME_TO_STOP_USING_CACHED_RULES: Long = 1000 * 3600 * 24 * 14L  // in millis

    fun getTimeStampRules(): ConfigCacheState {
        val readValue = SharedPreferencesHelper.read(SHARED_PREFERENCES_RULES_TIMESTAMP_PREFIX, null)
        if (readValue != null) {
            try {
                val timeStamp = readValue.toLong()
                // Example: rules saved 40 hours ago are past 36 hours but under 14 days, so the
                // result is USE_API_FIRST; a timestamp in the future gives a negative age and
                // USE_CACHE_FIRST.
                return when {
                    System.currentTimeMillis() - timeStamp < TIME_TO_TRY_DOWNLOAD_NEW_CONFIG ->
                        ConfigCacheState.USE_CACHE_FIRST
                    System.currentTimeMillis() - timeStamp < TIME_TO_STOP_USING_CACHED_RULES ->
                        ConfigCacheState.USE_API_FIRST
                    else -> ConfigCacheState.USE_API_ONLY
                }
            } catch (e: NumberFormatException) {
                if (Logger.isLoggable(Log.ERROR))
                    Logger.log(Log.ERROR, Logger.formatMessage(this, "Error parsing cached config timestamp: ${e.message}"))
            }
        }
        // A missing or unparsable timestamp falls through to USE_API_ONLY, the same result as a
        // cache older than 14 days.
        return ConfigCacheState.USE_API_ONLY
    }

    fun writeTimeStamp() {
        SharedPreferencesHelper.write(
            name = SHARED_PREFERENCES_RULES_TIMESTAMP_PREFIX,
            value = System.currentTimeMillis().toString()
        )
    }

    fun writeRules(response: String) {
        SharedPreferencesHelper.write(
            name = SHARED_PREFERENCES_RULES_PREFIX,
            value = response
        )
        // The protocol version is stored with each rule write, so readCacheProtocolVersion
        // reflects the version the stored rules were written under.
        SharedPreferencesHelper.write(
            name = SHARED_PREFERENCES_RULES_PROTOCOLVERSION_PREFIX,
            value = "26"
        )
    }

    fun readCacheRules(): String? {
        return SharedPreferencesHelper.read(SHARED_PREFERENCES_RULES_PREFIX, null)
    }

    fun readCacheProtocolVersion(): String? {
        return SharedPreferencesHelper.read(SHARED_PREFERENCES_RULES_PROTOCOLVERSION_PREFIX, null)
    }

    fun clearCacheRules() {
        with(SharedPreferencesHelper) {
            remove(SHARED_PREFERENCES_RULES_TIMESTAMP_PREFIX)
            remove(SHARED_PREFERENCES_RULES_PREFIX)
            remove(SHARED_PREFERENCES_RULES_PROTOCOLVERSION_PREFIX)
        }
    }

}

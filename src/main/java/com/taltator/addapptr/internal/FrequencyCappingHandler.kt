/*
 * Enforces impression caps for one placement by keeping timestamps of displays and adspaces plus
 * per-session counters, and answers whether a cap is hit and how long until it lifts. Timestamps
 * are loaded from shared preferences at construction, appended as events are reported, and written
 * back only in onPause. onResume clears the session counters after more than an hour since the
 * last pause. Limits come from applyPlacementConfig, where 0 disables a cap.
 * checkTypeOfFrequencyCapReached picks the first cap that is hit, and
 * calculateTimeTillReloadAfterFrequencyCap turns that type into a wait in milliseconds, which
 * canLoadAdsForCache and frequencyCapEndsAfter use.
 */
package com.taltator.addapptr.internal

import android.text.format.DateUtils
import android.util.Log
import com.taltator.addapptr.internal.config.PlacementConfig
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.SharedPreferencesHelper
import com.taltator.addapptr.internal.module.debugscreen.PlacementDebugInfo
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

/**
 * placementName is appended to both key prefixes, so each placement keeps its own stored history.
 */
internal class FrequencyCappingHandler(val placementName: String) {

    companion object {
        /**
         * 3,600,000 ms: the window for hourly caps and the inactivity span after which onResume
         * starts a new session.
         */
        private const val ONE_HOUR: Long = 60 * 1000 * 60
        /**
         * Cutoff for stored timestamps: when the lists are loaded, anything not newer than now
         * minus this value is dropped.
         */
        private const val ONE_MONTH: Long = 19353600000L
        private const val SHARED_PREFERENCES_PREFIX_DISPLAYS = "aatkit_placement_"
        private const val SHARED_PREFERENCES_PREFIX_ADSPACES = "aatkit_adspaces_placement_"
        // Extra delay added to calculated reload times
        private const val RELOAD_DELAY_EXTRA_MARGIN = 500
    }

    internal enum class FrequencyCapType {
        NONE, SESSION, HOURLY, DAILY, WEEKLY, MONTHLY, TIME_BETWEEN_IMPRESSIONS
    }

    /**
     * Checks the adspace counter and timestamps against the same maxImpressionsPer* limits that
     * impressions use.
     */
    val isAdspaceFrequencyCapReached get() = checkTypeOfFrequencyCapReached(adspacesDuringSession, adspaces) != FrequencyCapType.NONE

    /**
     * Limits are counts, except minTimeBetweenImpressions, which is in seconds; 0 disables each
     * one.
     */
    private var maxImpressionsPerDay = 0
    private var maxImpressionsPerHour = 0
    private var maxImpressionsPerMonth = 0
    private var maxImpressionsPerSession = 0
    private var maxImpressionsPerWeek = 0
    private var minTimeBetweenImpressions = 0

    /**
     * Kept in memory only, not persisted; reset by onResume after a long pause.
     */
    private var impressionsDuringSession = 0
    private var adspacesDuringSession = 0

    /**
     * Time when AATKit was last paused. Null, if it has not been paused yet.
     */
    private var timeWhenPaused: Date? = null
    /**
     * Epoch-millisecond timestamps appended in call order, so ascending; the counting loops rely
     * on this and scan from the end.
     */
    private val displays: MutableList<Long> = mutableListOf()
    private val adspaces: MutableList<Long> = mutableListOf()

    /**
     * Runs before any applyPlacementConfig call; loading does not depend on the limits.
     */
    init {
        initListFromSharedPreferences(displays, SHARED_PREFERENCES_PREFIX_DISPLAYS)
        initListFromSharedPreferences(adspaces, SHARED_PREFERENCES_PREFIX_ADSPACES)
    }

    fun onNewImpressionDuringSession() {
        ++impressionsDuringSession
    }

    /**
     * Returns true when no cap is hit, or when the remaining wait minus the reload margin is under
     * a minute; otherwise false.
     */
    fun canLoadAdsForCache(): Boolean {
        if (!isImpressionFrequencyCapReached()) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Frequency cap not reached"))
            }
            return true
        }
        return if (doesFrequencyCapEndBeforeMinute()) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Frequency cap reached but remaining time is less than a minute, will proceed loading ads"))
            }
            true
        } else {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.log(Log.VERBOSE, Logger.formatMessage(this, "Frequency cap reached, will not load ads"))
            }
            false
        }
    }

    fun onNewAdspaceDuringSession() {
        ++adspacesDuringSession
    }

    private fun onNewDisplay() {
        val now = Date()
        displays.add(now.time)
    }

    fun onNewAdspace() {
        val now = Date()
        adspaces.add(now.time)
    }

    /**
     * One shown ad counts toward both the session counter and the timed display history.
     */
    fun handleAdShown() {
        onNewImpressionDuringSession()
        onNewDisplay()
    }

    /**
     * Before the first onPause, timeWhenPaused is null, so the counters are not reset.
     */
    fun onResume() {
        val now = Date()
        // start new session if inactive for more than one hour
        if (timeWhenPaused != null && now.time - timeWhenPaused!!.time > ONE_HOUR) {
            impressionsDuringSession = 0
            adspacesDuringSession = 0
        }
    }

    /**
     * The only place the lists are written to shared preferences, as JSON arrays of longs.
     */
    fun onPause() {
        timeWhenPaused = Date()
        val displaysJSONArray = JSONArray(displays)
        val adspacesJSONArray = JSONArray(adspaces)
        SharedPreferencesHelper.write("$SHARED_PREFERENCES_PREFIX_DISPLAYS$placementName", displaysJSONArray.toString())
        SharedPreferencesHelper.write("$SHARED_PREFERENCES_PREFIX_ADSPACES$placementName", adspacesJSONArray.toString())
    }

    /**
     * Example: for an hourly cap whose oldest display in the window leaves it in 45 s, the
     * calculation gives 45,500 ms; minus 500 gives 45,000, below 60,000, so true.
     */
    private fun doesFrequencyCapEndBeforeMinute(): Boolean {
        return (calculateTimeTillReloadAfterFrequencyCap(checkTypeOfFrequencyCapReached(impressionsDuringSession, displays)) - RELOAD_DELAY_EXTRA_MARGIN) < 60 * 1000
    }

    /**
     * Returns the wait in ms, or null when the calculation gives 0, as for NONE or SESSION or when
     * no display lies inside the window.
     */
    fun frequencyCapEndsAfter(): Long? {
        val timestamp = calculateTimeTillReloadAfterFrequencyCap(checkTypeOfFrequencyCapReached(impressionsDuringSession, displays))
        return if (timestamp > 0) timestamp else null
    }

    /**
     * Fills list with stored timestamps newer than now minus ONE_MONTH; a missing or malformed
     * value leaves the list unchanged.
     */
    private fun initListFromSharedPreferences(list: MutableList<Long>, prefix: String) {
        var jsonArray: JSONArray? = null
        val stringPrefs = SharedPreferencesHelper.read("$prefix$placementName", null)
        if (stringPrefs != null) {
            try {
                jsonArray = JSONArray(stringPrefs)
            } catch (e: JSONException) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.log(Log.ERROR, Logger.formatMessage(this, "Error reading JSON array: ${e.message}"))
                }
            }
        }
        if (jsonArray != null) {
            // delete all saved displays/adspaces older then ONE_MONTH
            val now = System.currentTimeMillis()
            val oldestConsidered = now - ONE_MONTH
            for (pos in 0 until jsonArray.length()) {
                if (!jsonArray.isNull(pos)) {
                    // optLong gives 0 for a non-numeric entry, and the age check then drops it.
                    val time = jsonArray.optLong(pos)
                    if (time > oldestConsidered) {
                        list.add(time)
                    }
                }
            }
        }
    }

    /**
     * For calendar caps, returns ms until the next boundary (next midnight, next Monday midnight,
     * first of next month at midnight) plus the margin. For HOURLY and TIME_BETWEEN_IMPRESSIONS,
     * returns when the oldest display inside the window leaves it. It always reads displays, not
     * adspaces.
     */
    fun calculateTimeTillReloadAfterFrequencyCap(type: FrequencyCapType, currentTime: Date = Date()): Long {
        val time: Long
        when (type) {
            FrequencyCapType.HOURLY -> time = ONE_HOUR
            FrequencyCapType.DAILY -> {
                // The locale sets the week rules, with Monday as the first day, which the WEEKLY
                // branch relies on.
                val calendar = Calendar.getInstance(Locale.FRANCE)
                calendar.time = currentTime
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                return calendar.time.time - currentTime.time + RELOAD_DELAY_EXTRA_MARGIN
            }
            FrequencyCapType.WEEKLY -> {
                val calendar = Calendar.getInstance(Locale.FRANCE)
                calendar.time = currentTime
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
                return calendar.time.time - currentTime.time + RELOAD_DELAY_EXTRA_MARGIN
            }
            FrequencyCapType.MONTHLY -> {
                val calendar = Calendar.getInstance(Locale.FRANCE)
                calendar.time = currentTime
                calendar.add(Calendar.MONTH, 1)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                return calendar.time.time - currentTime.time + RELOAD_DELAY_EXTRA_MARGIN
            }
            FrequencyCapType.TIME_BETWEEN_IMPRESSIONS -> time = minTimeBetweenImpressions * 1000L
            else -> {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.log(Log.ERROR, Logger.formatMessage(this, "Cannot calculate time for reload after reaching frequency cap, unhandled cap type: $type"))
                }
                // SESSION and NONE have no time-based end, so they reach this branch and yield 0.
                return 0
            }
        }
        // Example: HOURLY at 10:00 with displays at 9:20 and 9:40. startTime is 9:00. The loop
        // first sets 40 min + 500 ms, then 20 min + 500 ms, and returns the latter, which is when
        // 9:20 leaves the window.
        val startTime = currentTime.time - time
        // find the oldest display within durationTime
        var result = 0L
        var position = displays.size - 1
        while (position >= 0) {
            // list is already sorted from least recent to most recent display
            val timestamp = displays[position--]
            if (timestamp < startTime) {
                break
            }
            result = timestamp - startTime + RELOAD_DELAY_EXTRA_MARGIN
        }
        return result
    }

    val typeOfImpressionCapReached: FrequencyCapType
        get() = checkTypeOfFrequencyCapReached(impressionsDuringSession, displays)

    /**
     * Checks caps in a fixed order (session, hour, day, week, month, spacing) and returns the
     * first one hit, so a later cap is not reported while an earlier one holds. A limit of 0 skips
     * that check. The spacing cap is hit when any entry is younger than minTimeBetweenImpressions
     * seconds.
     */
    private fun checkTypeOfFrequencyCapReached(impressions: Int, list: List<Long>): FrequencyCapType {
        // first, check for session cap, it requires no calculations
        if (maxImpressionsPerSession != 0 && impressions >= maxImpressionsPerSession) {
            return FrequencyCapType.SESSION
        } else if (maxImpressionsPerHour != 0 && countTimestampsYoungerThan(ONE_HOUR, list) >= maxImpressionsPerHour) {
            return FrequencyCapType.HOURLY
        } else if (maxImpressionsPerDay != 0 && countTimestampsFromToday(list) >= maxImpressionsPerDay) {
            return FrequencyCapType.DAILY
        } else if (maxImpressionsPerWeek != 0 && countTimestampsFromWeek(list) >= maxImpressionsPerWeek) {
            return FrequencyCapType.WEEKLY
        } else if (maxImpressionsPerMonth != 0 && countTimestampsFromMonth(list) >= maxImpressionsPerMonth) {
            return FrequencyCapType.MONTHLY
        } else if (minTimeBetweenImpressions != 0 && countTimestampsYoungerThan(minTimeBetweenImpressions * 1000L, list) > 0) {
            return FrequencyCapType.TIME_BETWEEN_IMPRESSIONS
        }
        return FrequencyCapType.NONE
    }

    fun isImpressionFrequencyCapReached(): Boolean {
        val isFrequencyCapReached = typeOfImpressionCapReached != FrequencyCapType.NONE
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.log(Log.VERBOSE, Logger.formatMessage(this, "isFrequencyCapReached called for placement $placementName, result: $isFrequencyCapReached."))
        }
        return isFrequencyCapReached
    }

    /**
     * A null config sets every limit to 0, which disables all caps; the stored history and
     * counters are kept.
     */
    fun applyPlacementConfig(config: PlacementConfig?) {
        if (config != null) {
            maxImpressionsPerSession = config.maxImpressionsPerSession
            maxImpressionsPerDay = config.maxImpressionsPerDay
            maxImpressionsPerHour = config.maxImpressionsPerHour
            maxImpressionsPerWeek = config.maxImpressionsPerWeek
            maxImpressionsPerMonth = config.maxImpressionPerMonth
            minTimeBetweenImpressions = config.minTimeBetweenImpressions
        } else {
            maxImpressionsPerSession = 0
            maxImpressionsPerDay = 0
            maxImpressionsPerHour = 0
            minTimeBetweenImpressions = 0
            maxImpressionsPerWeek = 0
            maxImpressionsPerMonth = 0
        }
    }

    /**
     * Counts entries from the newest backward for as long as DateUtils.isToday holds, meaning the
     * current day in the device time zone.
     */
    private fun countTimestampsFromToday(list: List<Long>): Int {
        var count = 0
        var position = list.size - 1

        while (position >= 0) {
            // list is already sorted from least recent to most recent display
            val timestamp = list[position--]

            if (!DateUtils.isToday(timestamp)) {
                break
            }

            ++count
        }
        return count
    }

    private fun countTimestampsYoungerThan(ageMilliseconds: Long, list: List<Long>): Int {
        val durationAgoMilliseconds = System.currentTimeMillis() - ageMilliseconds
        return countTimestampsAfter(durationAgoMilliseconds, list)
    }

    /**
     * An entry equal to threshold counts; for example, threshold 1000 and list [500, 1000, 1500]
     * give 2.
     */
    private fun countTimestampsAfter(threshold: Long, list: List<Long>): Int {
        // count displays not older than threshold
        var position = list.size - 1
        var count = 0
        while (position >= 0) {
            if (list[position--] < threshold) {
                // list is already sorted from least recent to most recent display, so it won't happen any younger timestamp (up within this loop)
                break
            }
            ++count
        }
        return count
    }

    /**
     * Counts entries at or after midnight on the first of the current month.
     */
    fun countTimestampsFromMonth(list: List<Long>, currentTime: Date = Date()): Int {
        val calendar = Calendar.getInstance(Locale.FRANCE)
        calendar.time = currentTime
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        return countTimestampsAfter(calendar.time.time, list)
    }

    /**
     * Counts entries at or after midnight on Monday of the current week.
     */
    fun countTimestampsFromWeek(list: List<Long>, currentTime: Date = Date()): Int {
        val calendar = Calendar.getInstance(Locale.FRANCE)
        calendar.time = currentTime
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return countTimestampsAfter(calendar.time.time, list)
    }

    fun getDebugInfo(): PlacementDebugInfo.FrequencyCappingDebugInfo {
        return PlacementDebugInfo.FrequencyCappingDebugInfo(
                maxImpressionsPerSession,
                maxImpressionsPerHour,
                maxImpressionsPerDay,
                maxImpressionsPerWeek,
                maxImpressionsPerMonth,
                minTimeBetweenImpressions)
    }
}

/*
 * Converts date-time strings that carry a ±HH:MM offset into Date instants, and converts
 * recurrence JSON into an iCalendar RRULE string for CalendarHandler. toRecurrenceRule parses the
 * JSON into the shared jsonObject and resets the shared recurrence builder. It then calls the
 * three append functions in a fixed order, each adding KEY=value parts separated by semicolons.
 * Because this state lives on the singleton, the append functions work only after toRecurrenceRule
 * has set it, and each new call replaces what earlier calls built. Missing JSON fields are
 * skipped, while a bad expires date escapes as a ParseException from parseDateTime.
 */
package com.zendelia.visx.sdk.mraid.calendar

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object CalendarParser {

    /**
     * Both are set by each toRecurrenceRule call and read by the append functions; reading them
     * before the first call throws UninitializedPropertyAccessException.
     */
    lateinit var  jsonObject: JSONObject
    lateinit var recurrence:StringBuilder

    // Converts the MRAID JSON recurrence object into an RRULE string
    @Throws(ParseException::class)
    fun toRecurrenceRule(jsonRecurrence: String): String? {
        var calEventRecurrence: String? = null

        try {
            jsonObject = JSONObject(jsonRecurrence)
            recurrence = StringBuilder()

            // This order fixes the rule text: FREQ, INTERVAL, BYMONTHDAY, BYDAY, BYYEARDAY, UNTIL,
            // BYMONTH. For example, {"frequency":"weekly","interval":2,"daysInWeek":[1,3]} gives
            // FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
            appendFrequency()
            appendIntervalAndDays()
            appendUntilAndMonths()

            calEventRecurrence = recurrence.toString()

        } catch (e: JSONException) {
            // Only JSON text that cannot be parsed lands here, leaving the result null; a
            // ParseException is not caught and passes on to the caller.
            e.printStackTrace()
        }
        return calEventRecurrence
    }

    fun appendFrequency() {
        try {
            val frequency = jsonObject.getString("frequency")
            // Upper-casing with Locale.ROOT keeps the keyword in ASCII whatever the device
            // language, so "daily" becomes DAILY.
            recurrence.append("FREQ=").append(frequency.uppercase(Locale.ROOT))
        } catch (e: JSONException) {
            val msg = e.message ?: "setFrequency JSONException message null"
            Log.w("VISX_SDK --->", msg)
        }
    }

    fun appendIntervalAndDays() {
        //region Integer Fields
        try {
            val interval = jsonObject.getInt("interval")

            // A semicolon goes in only when something precedes it, so a rule with no frequency
            // still starts with its first key; the same check repeats before every part.
            if (recurrence.toString() != "") recurrence.append(";")
            recurrence.append("INTERVAL=").append(interval)
        } catch (e: JSONException) {
            val msg = e.message ?: "setInterval JSONException message null"
            Log.w("VISX_SDK --->", msg)
        }

        val daysInMonth = joinIntValues(jsonObject,"daysInMonth","BYMONTHDAY")

        if (daysInMonth != "") {
            if (recurrence.toString() != "") recurrence.append(";")
            recurrence.append(daysInMonth)
        }
        //endregion
        //region Days In Week
        try {
            val daysInWeek = jsonObject.getJSONArray("daysInWeek")
            if (recurrence.toString() != "") recurrence.append(";")
            // A present daysInWeek always writes BYDAY=, even when the array is empty.
            recurrence.append("BYDAY=")
            for (i in 0 until daysInWeek.length()) {
                if (i > 0) recurrence.append(",")
                val dayIndex = daysInWeek.getInt(i)
                // Indexes 0 to 6 map Sunday through Saturday via dayCodes.
                val dayCode = if (dayIndex in 0..6) dayCodes[dayIndex] else null
                recurrence.append(dayCode)
            }
        } catch (e: JSONException) {
            // ignore missing daysInWeek
        }
        //endregion
        val daysInYear = joinIntValues(jsonObject,"daysInYear","BYYEARDAY")

        if (daysInYear != "") {
            if (recurrence.toString() != "") recurrence.append(";")
            recurrence.append(daysInYear)
        }
    }

    @Throws(ParseException::class)
    fun appendUntilAndMonths() {
        try {
            val expires = jsonObject.getString("expires")
            if (recurrence.toString() != "") recurrence.append(";")
            recurrence.append("UNTIL=")
            // parseDateTime's ParseException is not caught here; it leaves through
            // toRecurrenceRule to CalendarHandler, which then aborts the event.
            val untilDate = parseDateTime(expires)
            // The instant is formatted in the device's default time zone, with no trailing Z.
            val untilStr = SimpleDateFormat(
                "yyyyMMdd'T'HHmmss",
                Locale.getDefault()
            ).format(untilDate)
            recurrence.append(untilStr)
        } catch (e: JSONException) {
            // ignore missing expires
        }

        val monthsInYear = joinIntValues(jsonObject,"monthsInYear","BYMONTH")

        if (monthsInYear != "") {
            if (recurrence.toString() != "") recurrence.append(";")
            recurrence.append(monthsInYear)
        }
    }

    @Throws(ParseException::class)
    fun parseDateTime(input: String): Date {
        // Expects a fixed 6-character suffix "±HH:MM", e.g. "2024-05-01T10:00+02:00" splits into
        // "2024-05-01T10:00", '+', "02:00".
        val signIndex = input.length - 6
        // An input shorter than six characters cannot hold the offset, so it fails at position 0.
        if (signIndex < 0) {
            throw ParseException("Unparseable date: \"$input\"", 0)
        }
        val localTimePart = input.substring(0, signIndex)
        val offsetSign = input[signIndex]
        val offsetPart = input.substring(signIndex + 1)

        val dateFormats = arrayOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm",   Locale.getDefault()),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss",   Locale.getDefault()),
            SimpleDateFormat("yyyy-MM-dd HH:mm",      Locale.getDefault())
        )
        val tzFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        var localDate: Date? = null

        // Patterns are tried with seconds first, so seconds are kept when present; for "…T10:00"
        // the first pattern fails and the second succeeds. Only a failure of the last pattern is
        // rethrown.
        for (formatter in dateFormats) {
            try {
                localDate = formatter.parse(localTimePart)
                break
            } catch (e: ParseException) {
                if (formatter === dateFormats[dateFormats.size - 1]) {
                    throw e
                }
            }
        }

        // The sign is already split off, so this only strips a stray plus inside the HH:MM part.
        val cleanOffset = if (offsetPart.contains("+")) {
            offsetPart.replace("+", "")
        } else {
            offsetPart
        }

        // Parsing "02:00" and reading HOUR_OF_DAY and MINUTE back in the same default zone
        // recovers 2 and 0.
        val offsetDate = tzFormat.parse(cleanOffset)

        val cal = Calendar.getInstance().apply { localDate?.let { time = it } }
        val calOffset = Calendar.getInstance().apply { offsetDate?.let { time = it } }

        // Subtracts a positive offset to move toward UTC, e.g. 10:00+02:00 becomes 08:00 and
        // 10:00+05:30 becomes 04:30.
        val sign = if (offsetSign == '+') -1 else 1
        // Any sign character other than '+' adds the offset instead, so 10:00-03:00 becomes 13:00.
        val hoursDelta = sign * calOffset.get(Calendar.HOUR_OF_DAY)
        // Calendar.add carries into the date, so 01:00+02:00 becomes 23:00 on the previous day.
        cal.add(Calendar.HOUR_OF_DAY, hoursDelta)
        cal.add(Calendar.MINUTE, sign * calOffset.get(Calendar.MINUTE))

        // Adds the device zone's offset at that date, daylight saving included, so the UTC wall
        // time parsed as local reads as the correct instant.
        val finalTimeMillis = cal.timeInMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)
        // On a device at UTC+01:00, 10:00+02:00 gives the wall time 08:00, whose local millis mean
        // 07:00 UTC; adding the one-hour zone offset yields 08:00 UTC.
        return Date(finalTimeMillis)
    }

    val dayCodes = arrayOf("SU","MO","TU","WE","TH","FR","SA")

    /**
     * Returns an empty string when the key is absent, so callers add nothing; otherwise it returns
     * the label, "=" and the comma-joined ints, so [1,15] with BYMONTHDAY gives BYMONTHDAY=1,15.
     * An empty array yields only the label and "=", and a non-integer element ends the loop and
     * returns what was built so far.
     */
    fun joinIntValues(json: JSONObject, key: String, label:String ): String{
        val builder = StringBuilder()
        try {
            val arr = json.getJSONArray(key)
            builder.append(label).append("=")
            for (i in 0 until arr.length()) {
                if (i > 0) builder.append(",")
                builder.append(arr.getInt(i))
            }
        } catch (e: JSONException) {
            // ignore if array missing
        }
        return builder.toString()
    }
}

/*
 * Builds an Android calendar insert intent from the fields of a createCalendarEvent request and
 * launches the device's calendar app with it. All the work happens during construction: the init
 * block calls initCalendarEvent. That method checks that some app can handle the insert, copies
 * the non-empty text fields as extras, and converts the start, end and recurrence strings through
 * CalendarParser. An empty start time, or a start, end or recurrence expiry that cannot be parsed,
 * stops the method before launch. Parse failures also report an error to the ad view, and every
 * stop is logged remotely.
 */
package com.zendelia.visx.sdk.mraid.calendar

import android.content.Intent
import android.provider.CalendarContract
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.text.ParseException

class CalendarHandler(
    private val sdkManager: VisxAdSDKManager,
    eventID: String,
    private val description: String,
    private val location: String,
    private val summary: String,
    private val startTime: String,
    private val endTime: String,
    private val status: String,      // "","pending","tentative","confirmed","cancelled"
    private val transparency: String,
    private val recurrence: String,   // recurrence rule as JSON
    private val reminder: String
) {

    init {
        // Runs the insert as a side effect of construction, so creating a handler launches the
        // calendar, or logs why it could not, straight away; sdkManager must already expose its
        // context at this point.
        initCalendarEvent()
    }
    //region CALENDAR EVENT  ____________________________________________________________________________________

    fun initCalendarEvent() {
        //region Create Intent
        val calEvent = Intent(Intent.ACTION_INSERT)
        // With ACTION_INSERT, Events.CONTENT_URI asks the calendar app for its new-event screen,
        // pre-filled from the extras below, rather than writing to the provider directly.
        calEvent.setData(CalendarContract.Events.CONTENT_URI)
        val packageManager = sdkManager.context.packageManager!!
        // resolveActivity returns null when no installed app accepts the insert; checking first
        // avoids the ActivityNotFoundException that startActivity would throw, and sends control
        // to the final else branch.
        if (calEvent.resolveActivity(packageManager) != null) {
            // An empty string adds no extra at all, here and for the next two fields.
            if (location.isNotEmpty()) calEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            if (summary.isNotEmpty()) calEvent.putExtra(CalendarContract.Events.TITLE, summary)
            if (description.isNotEmpty()) calEvent.putExtra(CalendarContract.Events.DESCRIPTION, description)
            //region Start Time
            if (startTime.isNotEmpty()) {
                try {
                    // parseDateTime returns a Date, and .time passes epoch milliseconds, the unit
                    // that EXTRA_EVENT_BEGIN_TIME takes.
                    calEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, CalendarParser.parseDateTime(startTime).time)
                } catch (e: ParseException) {
                    sdkManager.adView?.fireErrorEvent(
                        "Date format for start time is invalid.",
                        "createCalendarEvent"
                    )
                    VISXLog.logEvent(LogType.REMOTE_LOGGING, "CalendarHandler", "MraidCreateCalenderFailed " + "Date format for start time is invalid.", VisxLogLevel.INFO, "initCalendarEvent", sdkManager)
                    return
                }
            } else {
                // An empty start time also aborts, but unlike a bad format it is only logged and
                // no error event reaches the ad view.
                VISXLog.logEvent(LogType.REMOTE_LOGGING, "CalendarHandler", "MraidCreateCalenderFailed " + "Start time null or empty", VisxLogLevel.INFO,"initCalendarEvent", sdkManager)
                return
            }
            //endregion Start Time
            //region End Time
            if (endTime.isNotEmpty()) {
                try {
                    // End time is optional: when it is empty no end extra is set and the event is
                    // still created.
                    calEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, CalendarParser.parseDateTime(endTime).time)
                } catch (e: ParseException) {
                    sdkManager.adView?.fireErrorEvent(
                        "Date format for end time is invalid.",
                        "createCalendarEvent"
                    )
                    VISXLog.logEvent(LogType.REMOTE_LOGGING, "CalendarHandler", "MraidCreateCalenderFailed " + "Date format for end time is invalid.", VisxLogLevel.INFO,"initCalendarEvent", sdkManager)
                    return
                }
            }
            //endregion End Time
            //region Status
            if (status.isNotEmpty() && status != "pending") {
                if(status == "tentative"){
                    calEvent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_TENTATIVE)
                }else if(status == "confirmed"){
                    calEvent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
                }else if(status == "cancelled") {
                    calEvent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED)
                }
            }
            //endregion Status
            //region Transparent
            if (transparency.isNotEmpty() && transparency == "transparent") {
                // A transparent event leaves the time free; "opaque" or anything else adds nothing.
                calEvent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
            }
            //endregion Transparent
            if (recurrence.isNotEmpty()) {
                try {
                    // Only a ParseException from the expires date reaches the catch below;
                    // malformed JSON is caught inside the parser and does not stop the launch.
                    val finalString = CalendarParser.toRecurrenceRule(recurrence)
                    calEvent.putExtra(CalendarContract.Events.RRULE, finalString)
                } catch (e: ParseException) {
                    sdkManager.adView?.fireErrorEvent(
                        "Date format for recurrence expiration date is invalid.",
                        "createCalendarEvent"
                    )
                    VISXLog.logEvent(LogType.REMOTE_LOGGING, "CalendarHandler", "MraidCreateCalenderFailed " + "Date format for recurrence expiration date is invalid.", VisxLogLevel.INFO, "initCalendarEvent", sdkManager)
                    return
                }
            }
            //region Launch Calendar API
            sdkManager.context.startActivity(calEvent)
            //endregion
        } else {
            // Nothing is launched here, and the ad view receives no error event, only the remote
            // log.
            VISXLog.logEvent(LogType.REMOTE_LOGGING, "CalendarHandler", "MraidCreateCalenderFailed " + "Calendar Application NOT found on device!", VisxLogLevel.INFO,"initCalendarEvent", sdkManager)
        }
    }
    //endregion
}

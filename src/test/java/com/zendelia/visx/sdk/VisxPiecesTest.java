package com.zendelia.visx.sdk;

import static org.junit.Assert.assertEquals;

import com.zendelia.visx.sdk.mraid.calendar.CalendarParser;
import com.zendelia.visx.sdk.util.UUIDType5;

import org.junit.After;
import org.junit.Test;

import java.time.Instant;
import java.util.TimeZone;
import java.util.UUID;

/** The ad SDK pieces in the build that compute values: name-based ids and calendar times. */
public class VisxPiecesTest {
    /**
     * The default zone is JVM-wide, so it is saved here and restored after each test to keep
     * Berlin from leaking.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() { TimeZone.setDefault(deviceZone); }

    @Test
    public void type5UuidMatchesTheStandard() {
        assertEquals(UUID.fromString("4ca62c1d-1e87-5473-b331-455f7ce485ea"),
                UUIDType5.createType5Uuid(UUIDType5.NAMESPACE, "user-1"));
    }

    @Test
    public void dateTimesKeepOffsetMinutesAndDaylightSaving() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // 10:00 at +05:30 is 04:30 UTC, and 10:00 at +02:00 in July is 08:00 UTC; Berlin's own
        // offset (+01:00 in winter) must not replace the given one.
        assertEquals(Instant.parse("2026-01-15T04:30:00Z"),
                CalendarParser.INSTANCE.parseDateTime("2026-01-15T10:00:00+05:30").toInstant());
        assertEquals(Instant.parse("2026-07-01T08:00:00Z"),
                CalendarParser.INSTANCE.parseDateTime("2026-07-01T10:00:00+02:00").toInstant());
    }
}

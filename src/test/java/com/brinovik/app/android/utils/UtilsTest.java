/*
 * Checks the list and chat timestamp formats and the UTC-to-local date conversion in Utils against
 * times built relative to now in the default time zone. One test changes that zone and the @After
 * method puts it back.
 */
package com.brinovik.app.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class UtilsTest {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Taken when each test instance is made, before any test changes the default zone, so
     * restoreZone can put it back.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, the GMT+02:00 default set in codeAgeIsReadFromUtcDate would carry over
        // into later tests in the same JVM.
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Gives a local time daysAgo days before now at hour:minute, so at(1, 23, 0) is yesterday at
     * 23:00; seconds and milliseconds keep their current values, which leaves the shown minute
     * unchanged.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void timestampsShowTimeTodayYesterdayThenDate() {
        assertEquals("09:05", Utils.formatListMessageTimestamp(at(0, 9, 5)).toString());
        assertEquals("Yesterday", Utils.formatListMessageTimestamp(at(1, 23, 0)).toString());
        // Three days back is past the Yesterday case, so the expected text is the plain dd/MM/yyyy
        // date in the default zone.
        long older = at(3, 12, 0);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(older)),
                Utils.formatListMessageTimestamp(older).toString());

        // Chat rows: "date_hour"; one day header for two messages of a day, another for the next.
        String[] morning = Utils.formatChatMessageTimestamp(at(2, 8, 0)).split("_");
        String[] evening = Utils.formatChatMessageTimestamp(at(2, 20, 30)).split("_");
        String[] nextDay = Utils.formatChatMessageTimestamp(at(1, 8, 0)).split("_");
        // Exactly one underscore, giving the date part and then the hour part.
        assertEquals(2, morning.length);
        assertEquals("20:30", evening[1]);
        assertEquals(morning[0], evening[0]);
        assertNotEquals(morning[0], nextDay[0]);
    }

    @Test
    public void codeAgeIsReadFromUtcDate() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // With the default zone at GMT+02:00, the 10:00 UTC text comes back as 12:00 under the
        // same pattern; the quoted 'Z' is a literal, not a zone.
        assertEquals("2024-01-10T12:00:00.000Z", Utils.getDateFrom("2024-01-10T10:00:00.000Z", PATTERN));

        // As the chat screen does: a code made 3 hours ago (UTC text), read back in local time.
        SimpleDateFormat utc = new SimpleDateFormat(PATTERN);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String codeDate = utc.format(new Date(System.currentTimeMillis() - 3 * 3600000L));
        // Parsing in the shifted default zone turns the local text back into the true instant from
        // 3 hours ago.
        Date local = new SimpleDateFormat(PATTERN).parse(Utils.getDateFrom(codeDate, PATTERN));
        long elapsed = Utils.getElapsedMillis(local);
        // 3 * 3600000L is 10,800,000 ms; the one-minute slack absorbs the time between taking the
        // timestamp and measuring the elapsed time.
        assertTrue("elapsed " + elapsed, Math.abs(elapsed - 3 * 3600000L) < 60000);
    }
}

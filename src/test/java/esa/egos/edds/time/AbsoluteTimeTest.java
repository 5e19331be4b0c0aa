/*
 * Checks that AbsoluteTime keeps microsecond and millisecond values apart, parses both the
 * calendar and the day-of-year text forms to the same instant, formats to ASCII_B at both
 * precisions, and refuses text that is not a time.
 */
package esa.egos.edds.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AbsoluteTimeTest {

    @Test
    public void microAndMilliFlag() {
        // With the flag true the value is in microseconds: getTime drops three digits,
        // 1700000000123456 becomes 1700000000123 ms. With the flag false the value is in
        // milliseconds and getFullTime multiplies by 1000.
        AbsoluteTime micro = new AbsoluteTime(1700000000123456L, true);
        assertEquals(1700000000123L, micro.getTime());
        assertEquals(Long.valueOf(1700000000123456L), micro.getFullTime());
        AbsoluteTime milli = new AbsoluteTime(1700000000123L, false);
        assertEquals(Long.valueOf(1700000000123000L), milli.getFullTime());
    }

    @Test
    public void bothFormsParseAndFormat() throws Exception {
        AbsoluteTime time = new AbsoluteTime("2024-02-29T23:59:58.123456Z");
        // 29 February 2024 is day 060 (31 days of January plus 29); ASCII_B shows milliseconds and
        // ASCII_B_MICRO shows six digits.
        assertEquals("2024-060T23:59:58.123", time.toString(DateFormat.ASCII_B));
        assertEquals("2024-060T23:59:58.123456", time.toString(DateFormat.ASCII_B_MICRO));
        assertEquals(time.getFullTime(), new AbsoluteTime("2024-060T23:59:58.123456").getFullTime());
        // The default toString output parses back to the same microsecond value.
        assertEquals(time.getFullTime(), new AbsoluteTime(time.toString()).getFullTime());
        assertEquals(new AbsoluteTime("2024-060T00:00:00").getTime(), new AbsoluteTime("2024-02-29T00:00:00Z").getTime());
    }

    @Test(expected = TimeFormatException.class)
    public void garbageIsRefused() throws Exception {
        new AbsoluteTime("yesterday");
    }
}

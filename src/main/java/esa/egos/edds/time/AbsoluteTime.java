package esa.egos.edds.time;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time with microsecond resolution, always in UTC.
 * <p>
 * Text forms read by the String constructor and setTime(String):
 * <ul>
 * <li>an XML dateTime, e.g. 2024-02-01T10:15:30.123456Z; without a zone it is taken as UTC;</li>
 * <li>the day-of-year form (CCSDS ASCII time code B), e.g. 2024-032T10:15:30.123456 with an
 * optional trailing Z.</li>
 * </ul>
 * toString() writes the XML dateTime form in UTC with microseconds; toString(DateFormat) writes
 * the day-of-year forms.
 */
public class AbsoluteTime {

    private static final long MICROS_PER_SECOND = 1000000L;

    private static final long MICROS_PER_MILLI = 1000L;

    /**
     * The year may have more than four digits and the fraction any number of digits. The zone may
     * be Z, ±hh:mm or absent, meaning UTC.
     */
    private static final Pattern XML_FORM = Pattern.compile(
            "(\\d{4,})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:\\d{2})?");

    /**
     * The year must be exactly four digits, and only Z is accepted after the time, no offset.
     */
    private static final Pattern DOY_FORM = Pattern.compile(
            "(\\d{4})-(\\d{3})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?Z?");

    /** Microseconds since 1970-01-01T00:00:00Z. */
    private long micros;

    /**
     * The current time.
     */
    public AbsoluteTime() {
        Instant now = Instant.now();
        // Nanoseconds are truncated to microseconds: 123456789 ns gives 123456 µs.
        micros = now.getEpochSecond() * MICROS_PER_SECOND + now.getNano() / 1000;
    }

    /**
     * @param time time since the epoch, in microseconds when micro is true, else in milliseconds
     */
    public AbsoluteTime(long time, boolean micro) {
        setTime(time, micro);
    }

    /**
     * @param time an XML dateTime or a day-of-year time
     * @throws TimeFormatException if the text is in neither form
     */
    public AbsoluteTime(String time) throws TimeFormatException {
        setTime(time);
    }

    /**
     * @param time time since the epoch, in microseconds when micro is true, else in milliseconds
     */
    public void setTime(long time, boolean micro) {
        // Milliseconds are scaled by 1000, so 1500 ms becomes 1500000 µs.
        micros = micro ? time : time * MICROS_PER_MILLI;
    }

    /**
     * @param time an XML dateTime or a day-of-year time
     * @throws TimeFormatException if the text is in neither form
     */
    public void setTime(String time) throws TimeFormatException {
        if (time == null) {
            throw new TimeFormatException("No time given");
        }
        // Leading and trailing whitespace is ignored.
        String text = time.trim();
        try {
            Matcher m = DOY_FORM.matcher(text);
            if (m.matches()) {
                // Day 000, or day 366 in a non-leap year, throws DateTimeException, which is
                // reported as TimeFormatException.
                LocalDate date = LocalDate.ofYearDay(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                micros = toMicros(date, m.group(3), m.group(4), m.group(5), m.group(6), 0);
                return;
            }
            m = XML_FORM.matcher(text);
            if (m.matches()) {
                // Impossible dates such as 2023-02-29, or a year too large to parse, are likewise
                // reported as TimeFormatException.
                LocalDate date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)));
                micros = toMicros(date, m.group(4), m.group(5), m.group(6), m.group(7), offsetSeconds(m.group(8)));
                return;
            }
        } catch (DateTimeException | NumberFormatException e) {
            throw new TimeFormatException("Invalid time: " + time, e);
        }
        // This is reached only when neither pattern matches the whole text.
        throw new TimeFormatException("Invalid time format: " + time);
    }

    /**
     * @return the time in milliseconds since the epoch
     */
    public long getTime() {
        // floorDiv rounds towards negative infinity, so -1 µs gives -1 ms, not 0.
        return Math.floorDiv(micros, MICROS_PER_MILLI);
    }

    /**
     * @return the time in microseconds since the epoch
     */
    public Long getFullTime() {
        // The value is boxed but never null.
        return micros;
    }

    /**
     * @return the XML dateTime form in UTC, e.g. 2024-02-01T10:15:30.123456Z
     */
    @Override
    public String toString() {
        LocalDateTime t = toDateTime();
        // Six fraction digits are always written, even when they are all zero.
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%06dZ", t.getYear(), t.getMonthValue(),
                t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), microOfSecond());
    }

    /**
     * @return the day-of-year form, with milliseconds (ASCII_B) or microseconds (ASCII_B_MICRO)
     */
    public String toString(DateFormat format) {
        LocalDateTime t = toDateTime();
        String dayTime = String.format("%04d-%03dT%02d:%02d:%02d", t.getYear(), t.getDayOfYear(), t.getHour(),
                t.getMinute(), t.getSecond());
        if (format == DateFormat.ASCII_B_MICRO) {
            return dayTime + String.format(".%06d", microOfSecond());
        }
        // Milliseconds are truncated, not rounded: .999999 writes .999.
        return dayTime + String.format(".%03d", microOfSecond() / MICROS_PER_MILLI);
    }

    private LocalDateTime toDateTime() {
        // floorDiv here and floorMod below keep times before 1970 right: -1 µs is
        // 1969-12-31T23:59:59.999999Z.
        return LocalDateTime.ofEpochSecond(Math.floorDiv(micros, MICROS_PER_SECOND), 0, ZoneOffset.UTC);
    }

    private long microOfSecond() {
        return Math.floorMod(micros, MICROS_PER_SECOND);
    }

    private static long toMicros(LocalDate date, String hour, String minute, String second, String fraction,
            int offsetSeconds) {
        int h = Integer.parseInt(hour);
        int min = Integer.parseInt(minute);
        int s = Integer.parseInt(second);
        long fractionMicros = fractionToMicros(fraction);
        // an XML dateTime may write midnight at the end of a day as 24:00:00
        boolean endOfDay = h == 24 && min == 0 && s == 0 && fractionMicros == 0;
        // A seconds field of 60 is refused, so 23:59:60 fails.
        if (h > 23 && !endOfDay || min > 59 || s > 59) {
            throw new DateTimeException("Time of day out of range");
        }
        // The offset is subtracted to reach UTC, so 10:00+02:00 becomes 08:00Z. The end-of-day
        // 24:00:00 rolls over to midnight of the next day.
        long seconds = date.toEpochDay() * 86400L + h * 3600L + min * 60L + s - offsetSeconds;
        return seconds * MICROS_PER_SECOND + fractionMicros;
    }

    /**
     * Digits after the decimal point as microseconds; digits beyond the sixth are dropped.
     */
    private static long fractionToMicros(String fraction) {
        if (fraction == null) {
            return 0;
        }
        // "5" gives 500000 and "1234567" gives 123456.
        StringBuilder digits = new StringBuilder(fraction.length() > 6 ? fraction.substring(0, 6) : fraction);
        while (digits.length() < 6) {
            digits.append('0');
        }
        return Long.parseLong(digits.toString());
    }

    private static int offsetSeconds(String zone) {
        if (zone == null || "Z".equals(zone)) {
            return 0;
        }
        int sign = zone.charAt(0) == '-' ? -1 : 1;
        // This relies on the ±hh:mm shape XML_FORM enforces: sign at 0, hours at 1-2, colon at 3,
        // minutes at 4-5.
        int hours = Integer.parseInt(zone.substring(1, 3));
        int minutes = Integer.parseInt(zone.substring(4, 6));
        // Hours above 14 or minutes above 59 are refused.
        if (hours > 14 || minutes > 59) {
            throw new DateTimeException("Zone offset out of range");
        }
        return sign * (hours * 3600 + minutes * 60);
    }
}

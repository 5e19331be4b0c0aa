package esa.egos.edds.time;

import esa.egos.edds.common.EddsException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversions between AbsoluteTime, XMLGregorianCalendar, GregorianCalendar, Date, time texts and
 * durations.
 */
public final class TimeUtility {

    /**
     * Created on first use and then shared; only read or written under the class lock in
     * getDatatypeFactory.
     */
    private static DatatypeFactory datatypeFactory;

    private TimeUtility() {
    }

    /**
     * Synchronized so that concurrent first calls create one factory. A failed creation leaves the
     * field null, so the next call tries again.
     */
    private static synchronized DatatypeFactory getDatatypeFactory() throws EddsException {
        if (datatypeFactory == null) {
            try {
                datatypeFactory = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException e) {
                throw new EddsException("Unable to create the XML datatype factory", e);
            }
        }
        return datatypeFactory;
    }

    /**
     * The calendar is in UTC and keeps the microseconds of the time.
     */
    public static XMLGregorianCalendar absToXml(AbsoluteTime time) throws EddsException {
        // Built from the XML dateTime text of the AbsoluteTime, so the calendar holds whatever
        // zone and fraction that text carries.
        return getDatatypeFactory().newXMLGregorianCalendar(time.toString());
    }

    /**
     * A calendar without a time zone is taken as UTC. Digits of the fractional second beyond
     * microseconds are dropped.
     */
    public static AbsoluteTime xmlToAbs(XMLGregorianCalendar calendar) {
        // Cloned so that setting a zone below does not change the caller's calendar.
        XMLGregorianCalendar cal = (XMLGregorianCalendar) calendar.clone();
        if (cal.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setTimezone(0);
        }
        // floorDiv keeps whole seconds right before 1970. For example, -1500 ms gives -2 s, and
        // the fraction of 0.5 then adds 500000 µs back, giving -1500000 µs.
        long seconds = Math.floorDiv(cal.toGregorianCalendar().getTimeInMillis(), 1000L);
        long microOfSecond = 0;
        BigDecimal fraction = cal.getFractionalSecond();
        if (fraction != null) {
            // longValue truncates rather than rounds: 0.1234567 s gives 123456 µs.
            microOfSecond = fraction.movePointRight(6).longValue();
        }
        // Microseconds since 1970 UTC.
        return new AbsoluteTime(seconds * 1000000L + microOfSecond, true);
    }

    public static XMLGregorianCalendar calToXml(GregorianCalendar calendar) throws EddsException {
        return getDatatypeFactory().newXMLGregorianCalendar(calendar);
    }

    /**
     * Reads an XML dateTime as written; a day-of-year time is read as UTC.
     *
     * @throws TimeFormatException if the text is in neither form
     */
    public static XMLGregorianCalendar strToXml(String time) throws EddsException {
        // XML dateTime is tried first. Only a text the factory rejects falls back to the
        // day-of-year reading, and a failure there throws TimeFormatException.
        try {
            return getDatatypeFactory().newXMLGregorianCalendar(time.trim());
        } catch (IllegalArgumentException e) {
            return absToXml(new AbsoluteTime(time));
        }
    }

    /**
     * @param duration an xs:duration text, e.g. P1DT2H
     * @throws TimeFormatException if the text is not a duration
     */
    public static Duration strToDur(String duration) throws EddsException {
        try {
            return getDatatypeFactory().newDuration(duration.trim());
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw new TimeFormatException("Invalid duration: " + duration, e);
        }
    }

    /**
     * @param time an XML dateTime or a day-of-year time
     * @throws TimeFormatException if the text is in neither form
     */
    public static Date strToDate(String time) throws TimeFormatException {
        // Date takes milliseconds since 1970.
        return new Date(new AbsoluteTime(time).getTime());
    }
}

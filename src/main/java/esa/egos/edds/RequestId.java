package esa.egos.edds;

import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.time.TimeFormatException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Identifier of a request: its type, the time it was made (with microseconds) and who or what it
 * is for, either a user name or a sub type, mission and domain. The time of each new id is later
 * than that of any id made before in this process, so ids are unique per call.
 * <p>
 * The text form is the fields joined with '_', e.g.
 * "BatchRequest_2024-032T10:15:30.123456_PktTmRaw_mission_domain" or
 * "AccountRequest_2024-032T10:15:30.123456_user"; '%' and '_' inside a field are written %25 and
 * %5F, and a missing field is empty. parse reads this form back.
 */
public class RequestId implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final char SEPARATOR = '_';

    /**
     * Time of the last id made, in microseconds. It is only read and written under the class lock
     * of nextTime.
     */
    private static long lastTime;

    private final RequestType requestType;

    /** Microseconds since the epoch. */
    private final long time;

    private final String userName;

    private final String subType;

    private final String mission;

    private final String domain;

    /**
     * Records which constructor made the id, and so whether toString writes one field after the
     * time or three.
     */
    private final boolean forUser;

    public RequestId(RequestType requestType, String userName) {
        this(requestType, nextTime(), true, userName, null, null, null);
    }

    public RequestId(RequestType requestType, String subType, String mission, String domain) {
        this(requestType, nextTime(), false, null, subType, mission, domain);
    }

    private RequestId(RequestType requestType, long time, boolean forUser, String userName, String subType,
            String mission, String domain) {
        this.requestType = requestType;
        this.time = time;
        this.forUser = forUser;
        this.userName = userName;
        this.subType = subType;
        this.mission = mission;
        this.domain = domain;
    }

    /**
     * Strictly increasing. When the clock has not moved on, or has gone back, the last time plus
     * one microsecond is used. For example, two calls in microsecond 1000 give 1000 and 1001.
     */
    private static synchronized long nextTime() {
        long now = new AbsoluteTime().getFullTime();
        lastTime = now > lastTime ? now : lastTime + 1;
        return lastTime;
    }

    /**
     * Reads the text written by toString.
     *
     * @throws TimeFormatException if the text is not a request id
     */
    public static RequestId parse(String id) throws TimeFormatException {
        List<String> fields = split(id);
        // Three fields is the user form and five the sub type form. Any other count is refused.
        if (fields.size() != 3 && fields.size() != 5) {
            throw new TimeFormatException("Not a request id: " + id);
        }
        RequestType type;
        try {
            type = RequestType.valueOf(fields.get(0));
        } catch (IllegalArgumentException e) {
            throw new TimeFormatException("Not a request id: " + id, e);
        }
        long time = new AbsoluteTime(fields.get(1)).getFullTime();
        if (fields.size() == 3) {
            return new RequestId(type, time, true, decode(fields.get(2)), null, null, null);
        }
        return new RequestId(type, time, false, null, decode(fields.get(2)), decode(fields.get(3)),
                decode(fields.get(4)));
    }

    /**
     * @return the time the id was made, in milliseconds since the epoch
     */
    public Long getUnixTime() {
        return new AbsoluteTime(time, true).getTime();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        builder.append(requestType.name());
        builder.append(SEPARATOR).append(new AbsoluteTime(time, true).toString(DateFormat.ASCII_B_MICRO));
        if (forUser) {
            builder.append(SEPARATOR).append(encode(userName));
        } else {
            builder.append(SEPARATOR).append(encode(subType));
            builder.append(SEPARATOR).append(encode(mission));
            builder.append(SEPARATOR).append(encode(domain));
        }
        return builder.toString();
    }

    private static String encode(String field) {
        if (field == null) {
            return "";
        }
        // '%' is encoded before '_' so that the '%' of "%5F" is not encoded again. For example,
        // "a_b%" becomes "a%5Fb%25".
        return field.replace("%", "%25").replace("_", "%5F");
    }

    private static String decode(String field) {
        // An empty field was written for null, so it reads back as null. An empty string therefore
        // comes back as null.
        if (field.isEmpty()) {
            return null;
        }
        return field.replace("%5F", "_").replace("%25", "%");
    }

    /**
     * Splits at every '_' and keeps empty fields, so a missing field still counts. For example,
     * "A_t_" gives "A", "t" and "".
     */
    private static List<String> split(String id) {
        List<String> fields = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = id.indexOf(SEPARATOR, start)) >= 0) {
            fields.add(id.substring(start, end));
            start = end + 1;
        }
        fields.add(id.substring(start));
        return fields;
    }
}

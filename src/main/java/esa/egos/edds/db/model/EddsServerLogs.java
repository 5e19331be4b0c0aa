/*
 * Holds one server log entry as a plain bean, with a getter and a setter per column and no checks
 * or conversions. Besides the columns of the delivery manager log row, it carries the mission name
 * and the request id.
 */
package esa.egos.edds.db.model;

import java.util.Date;

/**
 * One row of the server log table.
 */
public class EddsServerLogs {
    private Date logDate;

    private String logLevel;

    private String location;

    private String message;

    private String stackTrace;

    /**
     * May be null; EddsServerLogsExample can select rows whose mission_name is null or is one of a
     * list of names.
     */
    private String missionName;

    private String requestId;

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}

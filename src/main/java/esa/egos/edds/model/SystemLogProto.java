/*
 * Holds one component log entry as a serializable bean that is filled through setters and read
 * through getters. No field is checked or converted, and any field left unset stays null.
 */
package esa.egos.edds.model;

import java.io.Serializable;

/**
 * A log entry of one of the system's components, as handed to log viewers.
 */
public final class SystemLogProto {

    /**
     * Only a holder for the nested type, so it is never instantiated.
     */
    private SystemLogProto() {
    }

    /**
     * One log entry; the log date is milliseconds since the epoch and the source names the
     * component that logged it.
     */
    public static class SystemLog implements Serializable {

        /**
         * Changing this value stops earlier Java-serialized SystemLog objects from deserializing.
         */
        private static final long serialVersionUID = 1L;

        private String source;
        private String missionName;
        private String requestId;
        /**
         * A wrapper type, so a log date that was never set is null. The setter takes a primitive,
         * so a date cannot be cleared back to null through it.
         */
        private Long logDate;
        private String location;
        /**
         * Free text with no check against any fixed set of levels.
         */
        private String logLevel;
        private String message;
        private String stackTrace;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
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

        public Long getLogDate() {
            return logDate;
        }

        public void setLogDate(long logDate) {
            this.logDate = logDate;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(String logLevel) {
            this.logLevel = logLevel;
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
    }
}

package esa.egos.edds.common;

import org.apache.log4j.Logger;

/**
 * Gives the logger that audit entries go to. It is a named logger, separate from the class
 * loggers, so the logging configuration can send it to its own destination.
 */
public final class AuditLog {

    /** Name of the audit logger in the logging configuration. */
    public static final String AUDIT_LOGGER_NAME = "AUDIT";

    private AuditLog() {
    }

    /**
     * log4j returns the same logger for the same name, so all callers share one instance.
     */
    public static Logger get() {
        return Logger.getLogger(AUDIT_LOGGER_NAME);
    }
}

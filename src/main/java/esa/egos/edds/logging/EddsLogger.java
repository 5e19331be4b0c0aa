package esa.egos.edds.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin wrapper around the logger of a class.
 */
public class EddsLogger {

    private final Logger logger;

    /**
     * The logger is named after the class's fully qualified name, so its level and appenders come
     * from the Log4j 2 configuration for that name.
     */
    public EddsLogger(Class<?> clazz) {
        this.logger = LogManager.getLogger(clazz);
    }

    public void trace(String message) {
        logger.trace(message);
    }

    /**
     * The parameters fill the "{}" placeholders of the message; a trailing throwable is logged
     * with its stack trace.
     */
    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    /**
     * The throwable is logged with its stack trace after the message.
     */
    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}

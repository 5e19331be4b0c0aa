package esa.egos.edds.time;

import esa.egos.edds.common.EddsException;

/**
 * Thrown when a text cannot be read as a time.
 */
public class TimeFormatException extends EddsException {

    /**
     * Serial form version; the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public TimeFormatException(String message) {
        super(message);
    }

    /**
     * Keeps the parse failure underneath as the cause.
     */
    public TimeFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}

package esa.egos.edds.messaging;

import esa.egos.edds.common.EddsException;

/**
 * Thrown when no reply arrives in time for a request sent over JMS.
 */
public class TimeoutException extends EddsException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept, with no cause.
     */
    public TimeoutException(String message) {
        super(message);
    }
}

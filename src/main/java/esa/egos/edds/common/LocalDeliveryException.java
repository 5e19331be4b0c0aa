package esa.egos.edds.common;

/**
 * Thrown when the local delivery location of a request cannot be resolved.
 */
public class LocalDeliveryException extends EddsException {

    private static final long serialVersionUID = 1L;

    public LocalDeliveryException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so that the lower error stays in the stack trace.
     */
    public LocalDeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}

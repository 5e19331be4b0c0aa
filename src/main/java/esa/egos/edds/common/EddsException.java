package esa.egos.edds.common;

/**
 * Checked base exception of the server; the more specific exceptions of the packages extend it.
 */
public class EddsException extends Exception {

    /**
     * A fixed id keeps serialized exceptions readable for as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public EddsException() {
        super();
    }

    public EddsException(String message) {
        super(message);
    }

    public EddsException(Throwable cause) {
        super(cause);
    }

    public EddsException(String message, Throwable cause) {
        super(message, cause);
    }
}

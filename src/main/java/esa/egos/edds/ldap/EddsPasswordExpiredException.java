/*
 * Exception in the EDDS hierarchy that signals an expired password. Each of its four constructors
 * only passes a message and/or a cause on to EddsException.
 */
package esa.egos.edds.ldap;

import esa.egos.edds.common.EddsException;

public class EddsPasswordExpiredException extends EddsException {

    private static final long serialVersionUID = -4470516599263787272L;

    public EddsPasswordExpiredException() {
    }

    public EddsPasswordExpiredException(String message) {
        super(message);
    }

    public EddsPasswordExpiredException(Throwable cause) {
        super(cause);
    }

    public EddsPasswordExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}

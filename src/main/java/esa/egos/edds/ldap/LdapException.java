package esa.egos.edds.ldap;

import esa.egos.edds.common.EddsException;

/**
 * Thrown when the directory cannot give or take what was asked, e.g. an entry that is not found.
 */
public class LdapException extends EddsException {

    /**
     * Keep this fixed while the serialized form stays the same. A new value makes older serialized
     * instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }
}

package esa.egos.edds.xml;

import esa.egos.edds.common.EddsException;

/**
 * Thrown when a model object cannot be written as XML or read back.
 */
public class XmlException extends EddsException {

    private static final long serialVersionUID = 1L;

    public XmlException(String message) {
        super(message);
    }

    /**
     * Keeps the JAXB or I/O failure underneath as the cause.
     */
    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}

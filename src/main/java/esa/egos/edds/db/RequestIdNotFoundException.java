/*
 * Subtype of EddsException with nothing of its own: each of the four constructors passes its
 * message and cause unchanged to the superclass.
 */
package esa.egos.edds.db;

import esa.egos.edds.common.EddsException;

public class RequestIdNotFoundException extends EddsException {

	private static final long serialVersionUID = 1L;

	public RequestIdNotFoundException() {
		super();
	}

	public RequestIdNotFoundException(String message) {
		super(message);
	}

	public RequestIdNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public RequestIdNotFoundException(String message, Throwable throwable) { super(message, throwable); }
}

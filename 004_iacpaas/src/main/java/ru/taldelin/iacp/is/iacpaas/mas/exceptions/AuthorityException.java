/*
 * PlatformException subtype whose constructors pass a reason, a cause, or both straight to the
 * parent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.exceptions;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;

public class AuthorityException extends PlatformException {

	public AuthorityException() {
	}

	public AuthorityException(String reason) {
		super(reason);
	}

	public AuthorityException(Exception e) {
		super(e);
	}

	public AuthorityException(Throwable targetException) {
		super(targetException);
	}

	public AuthorityException(String reason, Throwable e) {
		super(reason, e);
	}

}

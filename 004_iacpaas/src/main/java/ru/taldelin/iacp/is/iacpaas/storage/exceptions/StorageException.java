/*
 * Storage-layer failure type built on PlatformException; each constructor only forwards its
 * message and cause.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;

public class StorageException extends PlatformException {
	public StorageException() {
		super();
	}

	public StorageException(final String reason) {
		super(reason);
	}

	/**
	 * An Exception argument selects this overload over the Throwable one, by Java's
	 * most-specific-overload rule.
	 */
	public StorageException(final Exception e) {
		super(e);
	}

	public StorageException(final Throwable targetException) {
		super(targetException);
	}

	public StorageException(final String reason, final Throwable e) {
		super(reason, e);
	}
}

/*
 * A final CacheException subtype that stores no name itself; any name must be put into the
 * message, which the constructors pass unchanged, with an optional cause, to CacheException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Объекта с таким именем не существует.
 */
public final class NoObjectWithThisNameException extends CacheException {

    public NoObjectWithThisNameException() {
        super();
    }

    public NoObjectWithThisNameException(String message) {
        super(message);
    }

    public NoObjectWithThisNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoObjectWithThisNameException(Throwable cause) {
        super(cause);
    }
}

/*
 * A final CacheException subtype holding no identifier field of its own, so an offending id can
 * only travel in the message string; constructors forward message and cause unchanged.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Объекта с таким идентификатором не существует.
 */
public final class NoObjectWithThisIdException extends CacheException {

    public NoObjectWithThisIdException() {
        super();
    }

    public NoObjectWithThisIdException(String message) {
        super(message);
    }

    public NoObjectWithThisIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoObjectWithThisIdException(Throwable cause) {
        super(cause);
    }
}

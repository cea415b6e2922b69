/*
 * A final CacheException subtype with only pass-through constructors, so it is caught by any
 * handler for CacheException and fits the throws CacheException clauses on the Cache methods.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Исключение свидетельствует, что функционал ещё не реализован.
 */
public final class NotRealizedException extends CacheException {

    public NotRealizedException() {
        super();
    }

    public NotRealizedException(String message) {
        super(message);
    }

    public NotRealizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotRealizedException(Throwable cause) {
        super(cause);
    }
}

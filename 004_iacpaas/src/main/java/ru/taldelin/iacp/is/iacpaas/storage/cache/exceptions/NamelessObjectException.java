/*
 * A final CacheException subtype; the four constructors add nothing beyond forwarding, so any
 * diagnostic detail must come from the message or cause given where it is thrown.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Безымянный объект.
 */
public final class NamelessObjectException extends CacheException {

    public NamelessObjectException() {
        super();
    }

    public NamelessObjectException(String message) {
        super(message);
    }

    public NamelessObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public NamelessObjectException(Throwable cause) {
        super(cause);
    }
}

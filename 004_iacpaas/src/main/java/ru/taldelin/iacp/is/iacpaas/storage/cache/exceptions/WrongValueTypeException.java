/*
 * A non-final CacheException subtype whose four constructors do nothing but forward their message
 * and cause arguments to the matching CacheException constructors.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Некорректный тип значения.
 */
public class WrongValueTypeException extends CacheException {

    public WrongValueTypeException() {
        super();
    }

    public WrongValueTypeException(String message) {
        super(message);
    }

    public WrongValueTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongValueTypeException(Throwable cause) {
        super(cause);
    }
}

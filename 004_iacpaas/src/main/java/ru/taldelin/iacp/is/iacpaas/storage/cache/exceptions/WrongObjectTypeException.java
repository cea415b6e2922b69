/*
 * A final CacheException subtype with no fields of its own; the constructors forward an optional
 * message and optional cause to the superclass and do nothing more.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Неправильный тип сущности.
 */
public final class WrongObjectTypeException extends CacheException {

    public WrongObjectTypeException() {
        super();
    }

    public WrongObjectTypeException(String message) {
        super(message);
    }

    public WrongObjectTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongObjectTypeException(Throwable cause) {
        super(cause);
    }
}

/*
 * A CacheException subtype that, unlike most of its siblings here, is not final and so can be
 * subclassed; all four constructors only forward their arguments to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Фиктивный объект.
 */
public class FakeObjectException extends CacheException {

    public FakeObjectException() {
        super();
    }

    public FakeObjectException(String message) {
        super(message);
    }

    public FakeObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public FakeObjectException(Throwable cause) {
        super(cause);
    }
}

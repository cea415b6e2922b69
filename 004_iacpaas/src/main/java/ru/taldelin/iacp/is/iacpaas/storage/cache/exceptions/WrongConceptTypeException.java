/*
 * A non-final CacheException subtype, open to further subclassing; its four constructors only pass
 * their message and cause on to CacheException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Не правильный тип понятия.
 */
public class WrongConceptTypeException extends CacheException {

    public WrongConceptTypeException() {
        super();
    }

    public WrongConceptTypeException(String message) {
        super(message);
    }

    public WrongConceptTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongConceptTypeException(Throwable cause) {
        super(cause);
    }
}

/*
 * A CacheException subtype left non-final, so narrower errors can extend it; the constructors
 * carry no extra data and forward message and cause to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Неправильная версия инфорсрса.
 */
public class WrongInforesourceVersionException extends CacheException {

    public WrongInforesourceVersionException() {
        super();
    }

    public WrongInforesourceVersionException(String message) {
        super(message);
    }

    public WrongInforesourceVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongInforesourceVersionException(Throwable cause) {
        super(cause);
    }
}

/*
 * A final CacheException subtype; it holds no address field, so any address detail must go in the
 * message that its constructors forward unchanged.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Неверный адрес загрузки.
 */
public final class WrongLoadAddressException extends CacheException {

    public WrongLoadAddressException() {
        super();
    }

    public WrongLoadAddressException(String message) {
        super(message);
    }

    public WrongLoadAddressException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongLoadAddressException(Throwable cause) {
        super(cause);
    }
}

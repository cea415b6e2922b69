/*
 * A final CacheException subtype with no state; its constructors cover the no-argument, message,
 * message-with-cause and cause-only forms, each delegating straight to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Имя объекта не уникально.
 */
public final class ObjectNameIsNotUniqueException extends CacheException {
    
    public ObjectNameIsNotUniqueException() {
        super();
    }

    public ObjectNameIsNotUniqueException(String message) {
        super(message);
    }

    public ObjectNameIsNotUniqueException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectNameIsNotUniqueException(Throwable cause) {
        super(cause);
    }
}

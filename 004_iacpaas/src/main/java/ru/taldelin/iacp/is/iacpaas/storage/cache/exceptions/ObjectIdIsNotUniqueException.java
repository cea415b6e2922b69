/*
 * A final CacheException subtype; like each of its siblings it defines exactly four constructors,
 * none taking extra data, each forwarding its message and cause to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Идентификатор не уникален.
 */
public final class ObjectIdIsNotUniqueException extends CacheException {

    public ObjectIdIsNotUniqueException() {
        super();
    }

    public ObjectIdIsNotUniqueException(String message) {
        super(message);
    }

    public ObjectIdIsNotUniqueException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectIdIsNotUniqueException(Throwable cause) {
        super(cause);
    }
}

/*
 * A final CacheException subtype with no fields. Being final, it cannot be extended, and its
 * constructors pass message and cause unchanged to CacheException, so the thrower supplies any
 * detail text.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Исчерпан диапазон значений для идентификаторов инфоресурсов.
 */
public final class InforesourceIdsExhaustedException extends CacheException {

    public InforesourceIdsExhaustedException() {
        super();
    }

    public InforesourceIdsExhaustedException(String message) {
        super(message);
    }

    public InforesourceIdsExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }

    public InforesourceIdsExhaustedException(Throwable cause) {
        super(cause);
    }
}

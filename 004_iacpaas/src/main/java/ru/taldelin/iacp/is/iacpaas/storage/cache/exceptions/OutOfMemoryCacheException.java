/*
 * A final CacheException subtype without fields; each constructor passes its message and cause to
 * the superclass, and code catching CacheException receives this type as well.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Недостаточно памяти в кеше.
 */
public final class OutOfMemoryCacheException extends CacheException {
    
    public OutOfMemoryCacheException() {
        super();
    }

    public OutOfMemoryCacheException(String message) {
        super(message);
    }

    public OutOfMemoryCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutOfMemoryCacheException(Throwable cause) {
        super(cause);
    }
}

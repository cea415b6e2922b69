/*
 * A final CacheException subtype with no extra fields; its constructors mirror four superclass
 * forms and pass arguments through unchanged, letting callers tell this failure apart by type
 * alone.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Некорректная версия кеша.
 */
public final class IncorrectVersionCacheException extends CacheException {

    public IncorrectVersionCacheException() {
        super();
    }

    public IncorrectVersionCacheException(String message) {
        super(message);
    }

    public IncorrectVersionCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncorrectVersionCacheException(Throwable cause) {
        super(cause);
    }
}

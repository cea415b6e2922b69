/*
 * Signals a failure in the storage cache. It extends StorageException, so any handler for
 * StorageException also catches it. Each constructor passes its arguments straight to the
 * superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Исключение, возникающее при работе с кэшем.
 */
public class CacheException extends StorageException {

    public CacheException() {
        super();
    }

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public CacheException(Throwable cause) {
        super(cause);
    }
}

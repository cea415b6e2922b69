/*
 * Marks a failed cache transaction. It extends CacheException, so handlers for CacheException or
 * StorageException also catch it. Each constructor only forwards to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Ошибка транзакции кэша.
 */
public class TransactionException extends CacheException {

    public TransactionException() {
        super();
    }

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionException(Throwable cause) {
        super(cause);
    }
}

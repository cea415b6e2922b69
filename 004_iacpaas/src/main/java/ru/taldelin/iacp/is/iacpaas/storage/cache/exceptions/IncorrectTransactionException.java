/*
 * A final CacheException subtype carrying no state of its own. Each constructor hands its message,
 * cause or both straight to the same-shaped superclass constructor, so a catch of CacheException
 * also catches it.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Используемая транзакция (входной параметр) не активна.
 */
public final class IncorrectTransactionException extends CacheException {

    public IncorrectTransactionException() {
        super();
    }

    public IncorrectTransactionException(String message) {
        super(message);
    }

    public IncorrectTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncorrectTransactionException(Throwable cause) {
        super(cause);
    }
}

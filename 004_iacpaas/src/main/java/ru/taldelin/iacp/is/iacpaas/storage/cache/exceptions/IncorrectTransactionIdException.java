/*
 * A final subtype of TransactionException rather than of CacheException directly, so a handler
 * catching TransactionException receives it. Its four constructors only forward message and cause
 * to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Неверный идентификатор транзакции.
 */
public final class IncorrectTransactionIdException extends TransactionException {

    public IncorrectTransactionIdException() {
        super();
    }

    public IncorrectTransactionIdException(String message) {
        super(message);
    }

    public IncorrectTransactionIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncorrectTransactionIdException(Throwable cause) {
        super(cause);
    }
}

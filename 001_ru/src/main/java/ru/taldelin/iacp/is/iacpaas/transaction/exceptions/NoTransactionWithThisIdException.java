/*
 * Exception for a transaction identifier that matches no existing transaction; the message ends
 * with that identifier.
 */
package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Транзакции с таким идентификатором не существует.
 */
public class NoTransactionWithThisIdException extends StorageTransactionException {

    public NoTransactionWithThisIdException(long transactionId) {
        super("Нет транзакции с идентификатором " + transactionId);
    }
}

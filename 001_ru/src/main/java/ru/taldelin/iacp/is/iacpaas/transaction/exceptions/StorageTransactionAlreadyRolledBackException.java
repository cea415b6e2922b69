/*
 * Exception for a transaction that is already rolled back; the no-argument constructor supplies a
 * fixed message.
 */
package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Транзакция уже отменена (выполнен откат).
 */
public class StorageTransactionAlreadyRolledBackException extends StorageTransactionException {

    public StorageTransactionAlreadyRolledBackException() {
        super("Транзакция уже отменена");
    }
}

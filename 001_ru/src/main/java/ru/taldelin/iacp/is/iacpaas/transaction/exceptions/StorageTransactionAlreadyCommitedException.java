/*
 * Exception for a transaction that is already committed; the no-argument constructor supplies a
 * fixed message.
 */
package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Транзакция уже зафиксирована.
 */
public class StorageTransactionAlreadyCommitedException extends StorageTransactionException {

    public StorageTransactionAlreadyCommitedException() {
        super("Транзакция уже зафиксирована");
    }
}

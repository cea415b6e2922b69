/*
 * Exception for a transaction that still has unclosed child transactions; the no-argument
 * constructor passes a fixed message.
 */
package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * У транзакции есть незакрытые дочерние транзакции.
 */
public class StorageTransactionNonClosedChildTransactionsException extends StorageTransactionException {

    public StorageTransactionNonClosedChildTransactionsException() {
        super("У транзакции есть незакрытые дочерние транзакции");
    }
}

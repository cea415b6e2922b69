package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Транзакцию нельзя закрыть в потоке, отличном от потока, в котором она открыта.
 */
public class StorageTransactionCantCommitInOtherThreadException extends StorageTransactionException {

    public StorageTransactionCantCommitInOtherThreadException() {
        super("Транзакцию нельзя закрыть в другом потоке");
    }
}

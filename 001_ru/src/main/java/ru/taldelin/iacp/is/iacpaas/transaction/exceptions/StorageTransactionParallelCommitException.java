package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Транзакция фиксируется параллельно (идёт фиксация дочерней транзакции).
 */
public class StorageTransactionParallelCommitException extends StorageTransactionException {

    public StorageTransactionParallelCommitException() {
        super("Транзакция фиксируется параллельно");
    }
}

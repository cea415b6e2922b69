package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Нельзя переключиться на транзакцию, у которой есть дочерние транзакции.
 */
public class CantSwapToTransactionWithChildrenException extends StorageTransactionException {

    public CantSwapToTransactionWithChildrenException(long transactionId) {
        super("Нельзя переключиться на транзакцию с дочерними транзакциями, идентификатор " + transactionId);
    }
}

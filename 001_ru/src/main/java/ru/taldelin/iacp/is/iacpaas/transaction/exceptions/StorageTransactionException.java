/*
 * Common base of the transaction exceptions here; extending StorageException lets any handler that
 * catches StorageException also catch these errors.
 */
package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Ошибка при работе с транзакцией хранилища.
 */
public class StorageTransactionException extends StorageException {

    public StorageTransactionException() {
        super();
    }

    public StorageTransactionException(String message) {
        super(message);
    }
}

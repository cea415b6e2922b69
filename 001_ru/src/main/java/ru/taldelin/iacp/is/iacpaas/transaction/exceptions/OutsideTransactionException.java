/*
 * Exception for storage work with no current transaction; its only constructor passes a fixed
 * message.
 */
package ru.taldelin.iacp.is.iacpaas.transaction.exceptions;

/**
 * Работа с хранилищем вне транзакции.
 */
public class OutsideTransactionException extends StorageTransactionException {

    public OutsideTransactionException() {
        super("Нет текущей транзакции");
    }
}

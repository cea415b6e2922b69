/*
 * Contract of a transaction that can be committed or rolled back, reports whether it is closed,
 * and carries an id.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;

public interface ITransaction {

	void rollback() throws StorageTransactionException;

	void commit() throws StorageTransactionException;

	boolean isClosed();

	long getId();

}

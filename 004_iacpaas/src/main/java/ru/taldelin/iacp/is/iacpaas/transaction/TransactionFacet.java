package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;

/**
 * Commit and rollback close the calling thread's current transaction; its parent then becomes
 * current only when on the same thread.
 */
public interface TransactionFacet extends IacpaasFacet {
	/**
	 * Start new sub transaction
	 */
	public ITransaction startSub() throws StorageTransactionException;

	/**
	 * Commit (save changes) current transaction, and close current transaction.
	 */
	public void commit() throws StorageTransactionException;

	/**
	 * Rollback (forget) current transaction, and close current transaction.
	 */
	public void rollback() throws StorageTransactionException;

	/**
	 * In some cases (for example  between accessor transactions on single thread)it may be needed to switch current local transaction to other.
	 */
	public void swapToTransaction(final long transactionId) throws StorageTransactionException;
}

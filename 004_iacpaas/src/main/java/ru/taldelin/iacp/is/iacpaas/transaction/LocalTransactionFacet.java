/*
 * Routes facet calls to the calling thread's local transaction: startSub opens a nested one, and
 * commit and rollback act on the current one, which must exist.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;

public class LocalTransactionFacet implements TransactionFacet {

	@Override
	public ITransaction startSub() throws StorageTransactionException {
		return new LocalTransaction();
	}

	@Override
	public void commit() throws StorageTransactionException {
		LocalTransaction.getLocalThreadTransaction().commit();
	}

	@Override
	public void rollback() throws StorageTransactionException {
		LocalTransaction.getLocalThreadTransaction().rollback();
	}

	@Override
	public void swapToTransaction(final long transactionId) throws StorageTransactionException {
		// Intentionally does nothing.
	}

}

/*
 * Base for objects usable only inside a transaction: construction fails with
 * OutsideTransactionException when the thread has none, and checkTransactConsistency also rejects
 * a closed or invalidated transaction.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.OutsideTransactionException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;

public abstract class TransactedObject {

	protected TransactedObject() throws OutsideTransactionException {
		getTransaction();
	}

	protected void checkInsideTransaction() throws OutsideTransactionException {
		getTransaction();
	}

	protected LocalTransaction getTransaction()
			throws OutsideTransactionException {
		LocalTransaction tr = LocalTransaction.getLocalThreadTransaction();
		if(tr == null)
			throw new OutsideTransactionException();

		return tr;
	}

	protected void checkTransactConsistency() throws StorageTransactionException {
		getTransaction().checkIsValidTransaction();
	}

}

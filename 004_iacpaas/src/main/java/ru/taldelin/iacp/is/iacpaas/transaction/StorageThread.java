/*
 * Thread that inherits its starter's transaction: start records the caller's current transaction,
 * and run opens a sibling of it on the new thread and hands it to ikbiRun, which must close it or
 * swap it away.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;

public abstract class StorageThread extends Thread {
	private LocalTransaction siblingTransaction;
	public StorageThread() {}

	@Override
	final public void start() {
		siblingTransaction = LocalTransaction.getLocalThreadTransaction();
		assert siblingTransaction != null;
		super.start();
	}

	@Override
	final public void run() {
		LocalTransaction tr = null;
		synchronized(siblingTransaction) {
			try {
				tr = new LocalTransaction(siblingTransaction);
			} catch(StorageTransactionException e) {
				assert false;
				throw new IllegalStateException(e);
			}
		}
		ikbiRun(tr);
		assert tr.threadId != Thread.currentThread().getId() || tr.isClosed();
	}

	protected abstract void ikbiRun(final ITransaction t);

}

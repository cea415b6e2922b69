/*
 * Names a record by an index into the transaction storage instead of holding it, so every call
 * resolves through the calling thread's current transaction. Sibling transactions on other threads
 * have cloned storages with the same indices, so each thread sees its own version stack under one
 * index. Every call needs a current transaction on the thread.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.StorageThreadException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;

public class PerTransactionDataPtr<DATA extends Data> implements DataPtr<DATA> {
	final int dataIndex;

	public PerTransactionDataPtr(final DATA data) throws StorageOutsideStorageThreadException {
		dataIndex = getTransactedStorage().putData(new LeveledDataPtr<DATA>(data));
	}

	public DATA getData() throws StorageThreadException {
		return getCurrentTransactionDataPtr().getData();
	}

	public void pushData(final DATA data) throws StorageThreadException {
		getCurrentTransactionDataPtr().pushData(data);
	}

	/**
	 * When the version stack empties, the index is also removed from this thread's storage.
	 */
	public boolean pop() throws StorageThreadException {
		boolean isEmpty = getCurrentTransactionDataPtr().pop();
		if(isEmpty)
			getTransactedStorage().removeData(dataIndex);
		return isEmpty;
	}

	@Override
	public void commitModification() throws StorageOutsideStorageThreadException {
		getCurrentTransactionDataPtr().commitModification();
	}

	@SuppressWarnings("unchecked")
	LeveledDataPtr<DATA> getCurrentTransactionDataPtr() throws StorageOutsideStorageThreadException {
		LeveledDataPtr dataPtr = getTransactedStorage().getData(dataIndex);
		assert dataPtr != null;
		return (LeveledDataPtr<DATA>)dataPtr;
	}

	private TransactionStorage getTransactedStorage() {
		return LocalTransaction.getLocalThreadTransaction().getStorage();
	}

}

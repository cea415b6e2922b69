/*
 * Base for objects whose state lives in versioned records behind a DataPtr, changed copy-on-write
 * per transaction level. Creating one clears the modified flag and registers its pointer with the
 * calling thread's transaction. Before a change, startModification clones the record into the
 * current level, and getData checks that the transaction is still valid.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.StorageThreadException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.OutsideTransactionException;

public abstract class LocalObject<DATA extends Data> extends TransactedObject {
	public DataPtr<DATA> dataPtr;

	protected LocalObject(final DataPtr<DATA> dataPtr) throws OutsideTransactionException, StorageThreadException {
		this.dataPtr = dataPtr;
		dataPtr.getData().modified = false;
		getTransaction().registerObject(this.dataPtr);
	}

	public long getId() throws StorageException {
		return getData().id;
	}

	protected void startModification() throws StorageException {
		checkTransactConsistency();
		int currentTransactionLevel = getTransaction().getLevel();
		assert getData().transactionLevel <= currentTransactionLevel;
		// Copies only when the record belongs to an outer level, e.g. data at 1000 inside a 1001
		// transaction gets a 1001 copy; a record already at the current level is edited in place.
		if(getData().transactionLevel < currentTransactionLevel) {
			DATA data = (DATA)dataPtr.getData().cloneForNewLayer(currentTransactionLevel);
			data.modified = true;
			dataPtr.pushData(data);
			getTransaction().registerObject(dataPtr);
		}
	}

	protected void endModification() throws StorageException {
	}

	protected DATA getData() throws StorageException {
		checkTransactConsistency();
		return dataPtr.getData();
	}

	@Deprecated
	protected DATA _debug_getDataWithoutTransactionCheck() throws StorageException {
		return dataPtr.getData();
	}

}

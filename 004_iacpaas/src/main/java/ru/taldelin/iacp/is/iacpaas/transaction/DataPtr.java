/*
 * Handle to one record's versions: getData reads the current version, pushData stacks a newer one,
 * pop drops it back, and commitModification folds it into the layer below.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.StorageThreadException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;

public interface DataPtr<DATA extends Data> {

	public DATA getData() throws StorageThreadException;

	public void pushData(final DATA data) throws StorageThreadException;

	public boolean pop() throws StorageThreadException;

	public void commitModification() throws StorageOutsideStorageThreadException;
}

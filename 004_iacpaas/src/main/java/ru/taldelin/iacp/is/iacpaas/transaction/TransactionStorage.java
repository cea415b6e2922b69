/*
 * Maps integer indices to version-stack pointers for one thread's transactions. putData picks a
 * random unused index, putDataIndexed stores at a chosen one, and prepareStorageForOtherLayer
 * builds a copy with the same indices for a transaction on another thread.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import java.util.HashMap;
import java.util.Random;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;

public class TransactionStorage {

	private final HashMap<Integer, LeveledDataPtr> storage;

	TransactionStorage() {
		storage = new HashMap<Integer, LeveledDataPtr>();
	}

	private TransactionStorage(final HashMap<Integer, LeveledDataPtr> newLs) {
		storage = newLs;
	}

	public HashMap<Integer, LeveledDataPtr> getStorage() {
		return storage;
	}

	private static final Random indexGenerator = new Random();

	public LeveledDataPtr getData(final int dataIndex) throws StorageOutsideStorageThreadException {
		return storage.get(dataIndex);
	}

	/**
	 * Puts dataPtr to the storage in free entry, and returns its dataIndex.
	 *
	 * @return id of stored DataPtr
	 */
	public int putData(final LeveledDataPtr dataPtr) throws StorageOutsideStorageThreadException {
		// Draws random ints, negative ones included, until one is not yet a key; the lock guards
		// the shared static generator.
		int index;
		synchronized(indexGenerator) {
			do {
				index = indexGenerator.nextInt();
			} while(storage.containsKey(index));
		}
		putDataIndexed(index, dataPtr);
		return index;
	}

	/**
	 * Puts dataPtr to the storage in i's entry.
	 */
	public void putDataIndexed(final int index, final LeveledDataPtr dataPtr) {
		storage.put(index, dataPtr);
	}

	/**
	 * Removes data from storage with specified index.
	 */
	public void removeData(final int dataIndex) throws StorageOutsideStorageThreadException {
		storage.remove(dataIndex);
	}

	/**
	 * Each entry is cloned down to its current version at the same level, so the copy shares no
	 * version stack with this storage.
	 */
	public TransactionStorage prepareStorageForOtherLayer() {
		HashMap<Integer, LeveledDataPtr> newLs = new HashMap<Integer, LeveledDataPtr>();
		for(final Integer id : storage.keySet()) {
			newLs.put(id, storage.get(id).cloneForNewLayer());
		}
		return new TransactionStorage(newLs);
	}

	public void clear() {
		storage.clear();
	}

}

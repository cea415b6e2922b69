/*
 * Generator view of an inforesource that starts generation at its root. Both generate methods read
 * the root concept id and the meta root id from the cache under its read lock. They wrap those ids
 * in the same ConceptGeneratorImpl and return it through either the plain or the meta generator
 * interface.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;

class InforesourceGeneratorImpl extends InforesourceImpl implements IInforesourceGenerator, IInforesourceIntGenerator {

	
	InforesourceGeneratorImpl(long id) throws StorageException {
		super(id);
	}

	/**
	 * The flag is handed unchanged to InforesourceImpl, which decides what it means.
	 */
	InforesourceGeneratorImpl(long id, boolean flag) throws StorageException {
		super(id, flag);
	}

	@Override
	public IConceptGenerator generateFromRoot() throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			// Both ids are read inside one locked section, so a holder of the write lock cannot
			// change the roots between the two reads.
			return new ConceptGeneratorImpl(cache().getRootId(trid(), id), id
					, cache().getMetaRootId(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptMetaGenerator generateMetaFromRoot() throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
		// This builds the same object as generateFromRoot and only differs in the interface type
		// it returns.
		return new ConceptGeneratorImpl(cache().getRootId(trid(), id), id, cache().getMetaRootId(trid(), id));
		} finally {
			rl.unlock();
		}
	}
}

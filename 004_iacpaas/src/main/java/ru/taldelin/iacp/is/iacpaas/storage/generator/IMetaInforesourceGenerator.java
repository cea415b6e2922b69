/*
 * Returns an inforesource generator for the given resource name, or throws StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IMetaInforesourceGenerator {

	public IInforesourceGenerator generate(String resourceName) throws StorageException;
	
}

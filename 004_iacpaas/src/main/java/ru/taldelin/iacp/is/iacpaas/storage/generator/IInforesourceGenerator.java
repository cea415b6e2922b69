package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Both methods may fail with StorageException; generateFromRoot hands back an IConceptGenerator.
 */
public interface IInforesourceGenerator extends IInforesource {

    public void clear() throws StorageException;

	public IConceptGenerator generateFromRoot() throws StorageException;
}

/*
 * Adds internal service operations: correcting a path, getting the default path, and fetching the
 * service's root concept.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IServiceInt extends IService {
	
	String correctPath(String path) throws StorageException;

	String getDefaultPath() throws StorageException;
	
	IConcept getRoot() throws StorageException;

}

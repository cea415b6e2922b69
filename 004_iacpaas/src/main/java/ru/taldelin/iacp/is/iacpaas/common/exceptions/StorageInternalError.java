/*
 * Storage exception that only wraps a cause; a StorageException argument selects the first
 * constructor, and any other Exception selects the second.
 */
package ru.taldelin.iacp.is.iacpaas.common.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class StorageInternalError extends StorageException 
{
	public StorageInternalError(StorageException e) 
	{
		super(e);
	}

	public StorageInternalError(Exception e) 
	{
		super(e);
	}
}

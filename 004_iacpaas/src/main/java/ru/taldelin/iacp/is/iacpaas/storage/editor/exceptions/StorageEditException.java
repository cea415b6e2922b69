/*
 * Storage edit error as a StorageException subtype; every constructor forwards its arguments
 * unchanged to the matching StorageException constructor.
 */
package ru.taldelin.iacp.is.iacpaas.storage.editor.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Ошибка редактирования сведений в хранилище
 * 
 */
public class StorageEditException extends StorageException
{
	public StorageEditException()
	{
		super();
	}
	
	public StorageEditException(String message)
	{
		super(message);
	}
	
	public StorageEditException(Exception e)
	{
		super(e);
	}

	/**
	 * Receives only non-Exception throwables, since an Exception argument resolves to the more
	 * specific overload above.
	 */
	public StorageEditException(Throwable targetException)
	{
		super(targetException);
	}

	public StorageEditException(String reason, Exception e)
	{
		super(reason, e);
	}
}

/*
 * Storage access error, a StorageException subtype whose constructors each pass their message
 * and/or cause straight to the matching StorageException constructor.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

/**
 * Ошибка доступа к хранилищу
 * 
 */
public class StorageAccessException extends StorageException
{
	public StorageAccessException()
	{
		super();
	}
	
	public StorageAccessException(String message)
	{
		super(message);
	}
	
	public StorageAccessException(Exception e)
	{
		super(e);
	}
	
	/**
	 * Picked for Errors and other non-Exception throwables; an Exception argument binds to the
	 * overload above.
	 */
	public StorageAccessException(Throwable targetException)
	{
		super(targetException);
	}
	
	public StorageAccessException(String reason, Exception e)
	{
		super(reason, e);
	}
}

/*
 * A StorageException subtype, so handlers for storage errors in general also catch it; each
 * constructor forwards its message and/or cause unchanged.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

/**
 * Ошибка неоднозначной адресации в хранилище
 * 
 */
public class StorageAmbiguityException extends StorageException
{
	public StorageAmbiguityException()
	{
		super();
	}
	
	public StorageAmbiguityException(String message)
	{
		super(message);
	}
	
	public StorageAmbiguityException(Exception e)
	{
		super(e);
	}
	
	public StorageAmbiguityException(Throwable targetException)
	{
		super(targetException);
	}
	
	/**
	 * Combines a reason text with an Exception cause; a Throwable that is not an Exception does
	 * not fit this signature.
	 */
	public StorageAmbiguityException(String reason, Exception e)
	{
		super(reason, e);
	}
}

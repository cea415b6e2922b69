/*
 * General storage-generation error under StorageException; StorageGenerationAmbiguityException
 * extends it, so catching this type also catches ambiguity failures during generation, and
 * constructors just forward their arguments.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Общая ошибка создания элементов хранилища
 * 
 */
public class StorageGenerateException extends StorageException
{
	public StorageGenerateException()
	{
		super();
	}
	
	public StorageGenerateException(String message)
	{
		super(message);
	}
	
	public StorageGenerateException(Exception e)
	{
		super(e);
	}

	/**
	 * Selected only for non-Exception throwables; an Exception argument binds to the overload
	 * above.
	 */
	public StorageGenerateException(Throwable targetException)
	{
		super(targetException);
	}

	public StorageGenerateException(String reason, Exception e)
	{
		super(reason, e);
	}
}

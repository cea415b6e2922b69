/*
 * Generation-time ambiguity error, two levels below StorageException through
 * StorageGenerateException, so handlers for either supertype catch it; every constructor forwards
 * to the matching StorageGenerateException constructor.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions;

/**
 * Ошибка неоднозначности при создании элементов хранилища
 * 
 */
public class StorageGenerationAmbiguityException extends StorageGenerateException
{
	public StorageGenerationAmbiguityException()
	{
		super();
	}
	
	public StorageGenerationAmbiguityException(String message)
	{
		super(message);
	}
	
	public StorageGenerationAmbiguityException(Exception e)
	{
		super(e);
	}
	
	public StorageGenerationAmbiguityException(Throwable targetException)
	{
		super(targetException);
	}
	
	/**
	 * Takes only an Exception as cause, matching the StorageGenerateException signature it calls.
	 */
	public StorageGenerationAmbiguityException(String reason, Exception e)
	{
		super(reason, e);
	}
}

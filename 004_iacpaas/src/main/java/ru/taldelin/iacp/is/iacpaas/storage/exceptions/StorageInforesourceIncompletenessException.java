/*
 * A StorageException subtype for inforesource structure or template-completeness violations; each
 * constructor forwards its arguments to the matching StorageException constructor.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

/**
 * Ошибка нарушения целостности структуры инфоресурса или его полноты на основе шаблона
 * 
 */
public class StorageInforesourceIncompletenessException extends StorageException
{
    public StorageInforesourceIncompletenessException()
	{
		super();
	}
	
	public StorageInforesourceIncompletenessException(String reason)
	{
		super(reason);
	}
	
	public StorageInforesourceIncompletenessException(Exception e)
	{
		super(e);
	}

	public StorageInforesourceIncompletenessException(Throwable targetException)
	{
		super(targetException);
	}

	/**
	 * Unlike the other storage exceptions here, this pair accepts any Throwable as the cause, not
	 * only an Exception.
	 */
	public StorageInforesourceIncompletenessException(String reason, Throwable e)
	{
		super(reason, e);
	}
}

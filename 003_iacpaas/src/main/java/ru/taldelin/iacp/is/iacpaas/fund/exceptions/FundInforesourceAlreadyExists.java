package ru.taldelin.iacp.is.iacpaas.fund.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Ошибка: в папке фонда уже есть инфоресурс с таким именем
 */
public class FundInforesourceAlreadyExists extends StorageException
{
	public FundInforesourceAlreadyExists(String inforesourceShortName)
	{
		super(inforesourceShortName);
	}
}

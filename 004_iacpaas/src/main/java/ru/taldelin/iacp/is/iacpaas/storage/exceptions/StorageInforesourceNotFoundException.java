/*
 * Reports a missing inforesource, with its name as the only message text; there is no cause
 * constructor and no no-argument constructor.
 */
package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Ошибка: инфоресурс не найден
 * 
 */
public class StorageInforesourceNotFoundException extends StorageException
{
	public StorageInforesourceNotFoundException(String inforesourceName)
	{
		super(inforesourceName);
	}
	
	/**
	 * Joins the full-name parts into one path string via Pathes.join before passing it on.
	 */
	public StorageInforesourceNotFoundException(String[] inforesourceFullName)
	{
		super(Pathes.join(inforesourceFullName));
	}
}

/*
 * Base user-interface error derived from PlatformException rather than from the storage exception
 * family; each constructor forwards its arguments unchanged.
 */
package ru.taldelin.iacp.is.iacpaas.ui.exceptions;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;

/**
 * Общая ошибка, связанная с пользовательским интерфейсом
 * 
 */
public class UiException extends PlatformException
{
	public UiException()
	{
		super();
	}
	
	public UiException(String reason)
	{
		super(reason);
	}
	
	public UiException(Exception e)
	{
		super(e);
	}
	
	public UiException(Throwable targetException)
	{
		super(targetException);
	}
	
	/**
	 * Accepts any Throwable as the cause together with the reason text.
	 */
	public UiException(String reason, Throwable e)
	{
		super(reason, e);
	}
}

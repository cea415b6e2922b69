/*
 * A Message subclass for tests, with a public int field n. One constructor binds the message to
 * nothing, the other to an inforesource plus the global mas facet.
 */
package ru.taldelin.iacp.is.iacpaas.mas.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

/**
 * Постоянно наследуемое сообщение.
 *  
 */ 
public class TestMessage extends Message
{
	/**
	 * Neither constructor sets n, so it starts at 0.
	 */
	public int n;

	/** Пустое сообщение.
	 */
	protected TestMessage()
	{
		super(null, null);
	}
	
	/** Сценарный конструктор. 
	 * 
	 * @param messageInforesource
	 */
	protected TestMessage(IInforesourceInt messageInforesource)
	{
		// The mas facet comes from the singleton toolbox, which must be initialized before this
		// constructor runs.
		super(messageInforesource, IacpaasToolboxImpl.get().mas());
	}
}

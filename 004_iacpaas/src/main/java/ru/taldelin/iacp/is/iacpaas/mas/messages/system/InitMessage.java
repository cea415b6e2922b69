/*
 * Wraps an inforesource as a message of the multi-agent system, adding only an override that makes
 * every such message non-urgent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages.system;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * Инициализирующее сообщение
 * <br>
 */
public class InitMessage
		extends Message{

	@Override
	public boolean isUrgent(){
		return false;
	}

	public InitMessage(IInforesource messageInforesource, MasFacet mas){
		super(messageInforesource, mas);
	}
}

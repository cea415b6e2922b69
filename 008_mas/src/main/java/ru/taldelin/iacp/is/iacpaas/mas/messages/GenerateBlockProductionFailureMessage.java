/*
 * Defines a message kind with no content of its own: only its kind, messageName in the literal
 * section, and its recipient matter. Creator.create(agentName) builds one for the named agent, and
 * the constructor wraps an existing message inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class GenerateBlockProductionFailureMessage extends Message {
	public static final String section   = "Тестовая предметная область / Тестовый раздел";
	public static final String messageName = "Сгенерировать сбой блока продукций";

	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, section, messageName);
		}

		/**
		 * Casts the createInt result, so a ClassCastException follows if it is not this type.
		 */
		public GenerateBlockProductionFailureMessage create(String agentName) throws MasException {
			return (GenerateBlockProductionFailureMessage) createInt(agentName);
		}
	}


	public GenerateBlockProductionFailureMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}

}

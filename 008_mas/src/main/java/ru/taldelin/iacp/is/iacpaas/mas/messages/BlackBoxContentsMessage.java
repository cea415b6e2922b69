/*
 * Wraps a message of kind messageName in the literal section, addressed by an AgentPtr rather than
 * an agent name, that carries one "результат" string. setResult writes it via msgGen() and
 * getResult reads it by the same meta name.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class BlackBoxContentsMessage extends Message {
	public static final String section   = "Тестовая предметная область / Тестовый раздел";
	public static final String messageName = "А вот что";


	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, section, messageName);
		}

		public BlackBoxContentsMessage create(AgentPtr agp) throws MasException {
			return (BlackBoxContentsMessage) createInt(agp);
		}
	}

	public BlackBoxContentsMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}

	/**
	 * Returns nothing, so unlike the chaining setters of the sibling messages it ends any call
	 * chain; its meta name must match the one in getResult.
	 */
	public void setResult(String result) throws StorageException { msgGen().generateWithValue("результат", result); }
	/**
	 * The cast throws ClassCastException if the stored value is not a String.
	 */
	public String getResult()                      throws StorageException { return (String) messageInforesource.getSuccessorByMeta("результат", this).getValue(); }
}

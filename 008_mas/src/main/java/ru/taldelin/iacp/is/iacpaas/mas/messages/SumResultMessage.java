/*
 * Wraps a message of kind "Результат сложения" in Names.TEST_SECTION_FULL_NAME holding one long
 * "результат" value, addressed by an AgentPtr rather than a name. setResult stores the number via
 * msgGen() and getResult reads it back by the same meta name.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class SumResultMessage extends Message {
	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, Names.TEST_SECTION_FULL_NAME, "Результат сложения");
		}

		public SumResultMessage create(AgentPtr agent) throws MasException {
			return (SumResultMessage) createInt(agent);
		}
	}
	public SumResultMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}

	public void setResult(long val) throws StorageException { msgGen().generateWithValue("результат", val); }
	/**
	 * Casting to Long then unboxing means a non-Long value throws ClassCastException and a null
	 * one NullPointerException.
	 */
	public long getResult()         throws StorageException { return (Long) messageInforesource.getSuccessorByMeta("результат", this).getValue(); }
}

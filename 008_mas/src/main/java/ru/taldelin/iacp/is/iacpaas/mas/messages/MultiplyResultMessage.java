/*
 * Wraps a message of kind "Результат умножения" in Names.TEST_SECTION_FULL_NAME holding one long
 * "результат" value. Creator.create(agent) builds it for a named agent, setResult stores the
 * number and getResult reads it back by the same meta name.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class MultiplyResultMessage extends Message {
	
	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, Names.TEST_SECTION_FULL_NAME, "Результат умножения");
		}

		public MultiplyResultMessage create(String agent) throws MasException {
			return (MultiplyResultMessage) createInt(agent);
		}
	}

	public MultiplyResultMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}

	public void setResult(long val) throws StorageException { msgGen().generateWithValue("результат", val); }
	/**
	 * Casts the stored value to Long and unboxes it: a value of another type throws
	 * ClassCastException and a null one NullPointerException.
	 */
	public long getResult()         throws StorageException { return (Long) messageInforesource.getSuccessorByMeta("результат", this).getValue(); }
}

/*
 * Wraps a message inforesource of kind messageName in section, adding a nested Creator for new
 * instances and an accessor pair for one "ответ" value. setAnswer writes the value via msgGen()
 * and getAnswer finds it by the same meta name, so both literals must match.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class AnswerMessage extends Message {
	public static final String section   = Names.TEST_SECTION_FULL_NAME;
	public static final String messageName = "Ответ";

	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, section, messageName);
		}

		/**
		 * Passes rc.getSender() to createInt instead of a caller-chosen target; the cast throws
		 * ClassCastException if createInt returns another Message type.
		 */
		public AnswerMessage create() throws MasException {
			return (AnswerMessage) createInt(rc.getSender());
		}
	}


	public AnswerMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
	public String getAnswer() throws StorageException { return (String) messageInforesource.getSuccessorByMeta("ответ", this).getValue(); }
	public AnswerMessage setAnswer(String answer) throws StorageException { msgGen().generateWithValue("ответ", answer); return this; }
}

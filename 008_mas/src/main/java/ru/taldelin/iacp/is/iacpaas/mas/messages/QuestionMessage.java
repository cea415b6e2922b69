/*
 * Wraps a message of kind messageName in section carrying one "вопрос" string. A sender builds it
 * with Creator.create(agentName) and chains setQuestion; the receiver calls getQuestion, which
 * finds the value by the same meta name.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class QuestionMessage extends Message {
	public static final String section   = Names.TEST_SECTION_FULL_NAME;
	public static final String messageName = "Вопрос";

	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, section, messageName);
		}

		public QuestionMessage create(String agentName) throws MasException {
			return (QuestionMessage) createInt(agentName);
		}
	}


	public QuestionMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
	/**
	 * The cast throws ClassCastException if the stored value is not a String.
	 */
	public String getQuestion() throws StorageException { return (String) messageInforesource.getSuccessorByMeta("вопрос", this).getValue(); }
	/**
	 * Stores the given text under "вопрос", the meta name getQuestion reads, and returns this so
	 * the call can follow create().
	 */
	public QuestionMessage setQuestion(String answer) throws StorageException { msgGen().generateWithValue("вопрос", answer); return this;}
}

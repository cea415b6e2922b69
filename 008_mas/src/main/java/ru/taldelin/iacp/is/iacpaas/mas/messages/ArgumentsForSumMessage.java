/*
 * Wraps a message of kind messageName in section that carries operands and a multiplier agent. A
 * sender gets one from Creator.create(agentName) and chains setOperand and setMultiplier; a
 * receiver reads them back with getOperandName and getMultiplier.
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

public class ArgumentsForSumMessage extends Message {
	public static final String section   = Names.TEST_SECTION_FULL_NAME;
	public static final String messageName = "Аргументы для сложения";

	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, section, messageName);
		}

		public ArgumentsForSumMessage create(String agentName) throws MasException {
			return (ArgumentsForSumMessage) createInt(agentName);
		}
	}

	public ArgumentsForSumMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}


	/**
	 * The leftOrRight argument becomes the meta name of the new element and path its value, so a
	 * reader must pass that same string to getOperandName to get the path back.
	 */
	public ArgumentsForSumMessage setOperand      (String leftOrRight, String path) throws StorageException {
		msgGen().generateWithValue(leftOrRight, path);
		return this;
	}
	/**
	 * Stores a link to the agent's inforesource rather than a plain value; getMultiplier follows
	 * that single link and turns it back into an AgentPtr.
	 */
	public ArgumentsForSumMessage setMultiplier (AgentPtr multiplier)  throws StorageException {
		msgGen().generateULink("мультипликатор", multiplier.getAgentInforesource());
		return this;
	}

	public String getOperandName  (String s) throws StorageException { return (String) messageInforesource.getSuccessorByMeta(s, this).getValue(); }
	public AgentPtr   getMultiplier   ()  throws MasException, StorageException { return getAgentPtr(messageInforesource.getSingleLinkedSuccessorByMetaPath("мультипликатор", this)); }
}

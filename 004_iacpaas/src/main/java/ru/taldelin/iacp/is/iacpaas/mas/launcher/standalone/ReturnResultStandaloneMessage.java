/*
 * Result a work node pushes onto the central node's queue: a ReturnResultInfo tagged with the
 * sending node's id, which moveNodeToFree uses to return that node to the free set. The result is
 * built from a ResultCreator, from one message addressed to one agent, or from a failure.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.ResultExtractor;
import ru.taldelin.iacp.is.iacpaas.mas.ReturnResultInfo;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

public class ReturnResultStandaloneMessage extends StandaloneMessage {

	public ReturnResultInfo info;

	public ReturnResultStandaloneMessage(long nodeId, ResultCreator rc) {
		super(nodeId);
		info = ResultExtractor.extractResultCreatorFields(rc);
		info.nodeId = nodeId;
	}

	/**
	 * Success with exactly one agent and one message, each stored as the id of its inforesource,
	 * plus the sender's id.
	 */
	public ReturnResultStandaloneMessage(long nodeId, AgentPtr agent, Message msg, AgentPtr sender) {
		super(nodeId);
		info = new ReturnResultInfo();
		info.nodeId = nodeId;
		info.isFailure = false;
		info.sender = ((IInforesourceInt)sender.getAgentInforesource()).getId();
		info.agents = new long[1];
		info.agents[0] = ((IInforesourceInt)agent.getAgentInforesource()).getId();
		info.messages = new long[1];
		info.messages[0] = ((IInforesourceInt)msg.getInforesource()).getId();
	}

	/**
	 * Failure result: the messages and agent instances the block had prepared (none if rc is null),
	 * the sender, and the failure's time, exception name, message and full stack trace.
	 */
	public ReturnResultStandaloneMessage(long nodeId, Throwable t, ResultCreator rc, long senderPtrId) {
		super(nodeId);
		info = ResultExtractor.extractResultCreatorFields(rc);
		info.nodeId = nodeId;
		info.sender = senderPtrId;
		info.isFailure = true;
		info.failureDate = new Date();
		info.failureException = t.getClass().getSimpleName();
		// A null exception message is stored as "".
		info.failureMessage = t.getMessage() == null ? "" : t.getMessage();
		Writer result = new StringWriter();
		// The stack trace is captured as text through a StringWriter, so the info holds only
		// strings and ids.
		t.printStackTrace(new PrintWriter(result));
		info.failureStackTrace = result.toString();
	}

}

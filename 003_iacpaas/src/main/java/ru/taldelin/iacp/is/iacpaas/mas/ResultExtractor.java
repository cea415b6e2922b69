/*
 * Turns a ResultCreator's queued outgoing messages into a ReturnResultInfo of plain ids. The loop
 * fills two arrays of the same length, so index i of messages and index i of agents always name
 * one message and the agent it goes to. The sender's id is stored with them, and a null creator
 * gives empty arrays and sender 0.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ResultExtractor {

	public static final Logger L = LoggerFactory.getLogger(ResultExtractor.class);

	public static ReturnResultInfo extractResultCreatorFields(ResultCreator rc) {
		ReturnResultInfo info = new ReturnResultInfo();
		// With no creator, the result still gets non-null empty arrays, so callers can read their
		// length without a null check.
		if (rc != null) {
			int outMessagesAmout = rc.messages.size();
			long[] resultMessages = new long[outMessagesAmout];
			long[] agents = new long[outMessagesAmout];
			Iterator<ResultCreator.Msg> it = rc.messages.iterator();
			// The count is read once and the iterator is advanced once per slot. With two
			// messages, slots 0 and 1 each hold one message id and its recipient's id.
			for (int i = 0; i < outMessagesAmout; i++) {
				ResultCreator.Msg m = it.next();
				resultMessages[i] = ((IInforesourceInt) m.msg.getInforesource()).getId();
				agents[i] = ((IInforesourceInt) m.agentHandler.getAgentInforesource()).getId();
				// Reading names for the trace line can throw StorageException, which drops only
				// that log line; both ids for slot i are already stored.
				try {
					L.trace("Помещаю в структуру сообщение '" + m.msg.getInforesource().getName() + "' (id:"
							+ resultMessages[i] + ", шаблон '"
							+ m.msg.getInforesource().getMetaInforesource().getName() + "') агенту '"
							+ m.agentHandler.getAgentInforesource().getName() + "' (мета: '"
							+ m.agentHandler.getAgentInforesource().getMetaInforesource().getName() + "')");
				} catch (StorageException e) {

				}
			}
			info.agents = agents;
			info.messages = resultMessages;
			info.sender = ((IInforesourceInt) rc.getSender().getAgentInforesource()).getId();
		} else {
			info.agents = new long[] {};
			info.messages = new long[] {};
			info.sender = 0;
		}
		// Set on both branches, so this method never reports failure.
		info.isFailure = false;
		return info;
	}
}

/*
 * Work-node side of the link to a central node. init creates the single instance, whose internalId
 * comes from initDispatcher with the central node's address and port from MasOptions. Each
 * instance method passes that id to an inherited internal call. A work node waits for a production
 * block, then reports either its result messages and their agents as two parallel id arrays, or a
 * failure carrying the Throwable's stack trace text. free releases the connection and clears the
 * instance, so init's assertion holds again.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public final class WorkNodeConnector extends NativeWorkNodeConnector implements IWorkNodeConnector {
	public static final Logger L = LoggerFactory.getLogger(WorkNodeConnector.class);

	private static WorkNodeConnector instance;

	@Override
	public long getNodeId() throws StorageException {
		return internalGetId(internalId);
	}

	@Override
	public ProductionBlockInfo waitRunProductionBlock() {
		return internalWaitRunProductionBlock(internalId);
	}

	@Override
	public void returnResult(ResultCreator rc) {
		// Index i means the same message in both arrays: resultMessages[i] is its inforesource id
		// and agents[i] the id of its agent's inforesource.
		long[] resultMessages = new long[rc.messages.size()];
		long[] agents = new long[rc.messages.size()];
		Iterator<ResultCreator.Msg> it = rc.messages.iterator();
		for (int i = 0; i < rc.messages.size(); i++) {
			ResultCreator.Msg m = it.next();
			resultMessages[i] = ((IInforesourceInt) m.msg.getInforesource()).getId();
			agents[i] = ((IInforesourceInt) m.agentHandler.getAgentInforesource()).getId();
		}
		internalReturnResult(internalId, agents, resultMessages);
	}

	/**
	 * Вернуть ошибку
	 */
	@Override
	public void returnResult(Throwable t, ResultCreator rc, long senderPtrId)
			throws StorageException {
		// A block that failed before its result creator was made (rc is null) has no messages.
		int count = rc == null ? 0 : rc.messages.size();
		long[] resultMessages = new long[count];
		long[] agents = new long[count];
		Iterator<ResultCreator.Msg> it = rc == null ? null : rc.messages.iterator();
		for (int i = 0; i < count; i++) {
			ResultCreator.Msg m = it.next();
			resultMessages[i] = ((IInforesourceInt) m.msg.getInforesource()).getId();
			agents[i] = ((IInforesourceInt) m.agentHandler.getAgentInforesource()).getId();
		}
		// The failure is passed on as its full printed stack trace text, together with any partial
		// results.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		internalReturnFailResult(internalId, sw.toString(), agents, resultMessages);
	}

	protected WorkNodeConnector(MasOptions options) {
		internalId = initDispatcher(options.workNode.centralNodeIp, options.workNode.centralNodePort);
	}

	public static void init(MasOptions options) {
		assert instance == null;
		instance = new WorkNodeConnector(options);
	}

	public static void free() {
		if (instance != null) {
			instance.internalFree(instance.internalId);
			instance = null;
		}
	}

	public static IWorkNodeConnector getInstance() {
		return instance;
	}

	@Override
	public void test_ping() {
		test_internalPing(internalId);
	}

	@Override
	public void test_waitPong() {
		test_internalWaitPong(internalId);
	}
}

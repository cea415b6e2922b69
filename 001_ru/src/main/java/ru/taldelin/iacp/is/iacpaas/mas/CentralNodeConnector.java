/*
 * Singleton dispatcher on the central node that hands production blocks to work nodes. It does
 * this through inherited native calls keyed by internalId, which initDispatcher returns for the
 * configured port. init must run before getInstance, and free releases the native side and clears
 * the singleton. Agents can be bound to a local connector. Such agents get the negative of their
 * id as a node id, and runs for them execute in-process and return a result at once. Remote runs
 * return null, and their results arrive later through waitResult.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

public final class CentralNodeConnector extends NativeCentralNodeConnector implements ICentralNodeConnector {

	@Override
	public void waitFreeWorkNodes() {
		internalWaitWorkNodeConnecting(internalId);
	}

	@Override
	public ReturnResultInfo runProductionBlockOnWorkNode(
			final long nodeId, 
			final long agentId, 
			final long messageId, 
			final long senderId,
			final long runningServiceId) throws MasException {
		
		// Negative node ids come from getWorkNodeIdForRun for locally bound agents, so agent 7
		// maps to node -7 and back.
		if (nodeId < 0) {
			assert -nodeId == agentId;
			try {
				final ReturnResultInfo res = specialNodesForAgents.get(agentId).runLocally(messageId, senderId, runningServiceId);
				res.nodeId = nodeId;
				return res;
			} catch (PlatformException e) {
				e.printStackTrace();
				final ReturnResultInfo info = new ReturnResultInfo();
				info.nodeId = nodeId;
				info.isFailure = true;
				info.failureDate = new Date();
				info.failureException = e.getClass().getSimpleName();
				info.failureMessage = e.getMessage();
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				info.failureStackTrace = sw.toString();
				return info;
			}
		} else {
			internalRunProductionBlock(internalId, nodeId, agentId, messageId, senderId, runningServiceId);
		}
		return null;
	}

	@Override
	public long[] getWorkNodeIds() {
		return internalGetWorkNodeIds(internalId);
	}
	
	@Override
	public long[] getFreeWorkNodeIds() {
		return internalGetFreeWorkNodeIds(internalId);
	}

	@Override
	public ReturnResultInfo waitResult() {
		final ReturnResultInfo r = internalWaitResult(internalId);
		assert r != null;
		assert (r.agents == null && r.messages == null)
			|| (r.agents != null && r.messages != null && r.agents.length == r.messages.length);
		return r;
	}


	private CentralNodeConnector(MasOptions options) {
		internalId = initDispatcher(options.centralNode.port);
	}
	
	private static CentralNodeConnector instance;
	
	public static void init(MasOptions options) {
		assert instance == null;
		instance = new CentralNodeConnector(options);
	}
	
	public static ICentralNodeConnector getInstance() {
		assert instance != null;
		return instance;
	}
	
	public static void free() {
		if (instance != null) {
			instance.internalFree(instance.internalId);
			instance = null;
		}
	}

	@Override
	public void test_pong(long workNodeId) {
		test_internalPong(internalId, workNodeId);
	}

	@Override
	public long test_waitPing() {
		return test_internalWaitPing(internalId);
	}

	@Override
	public void stopWorkNodes() {
	}
	
	private Map<Long, LocalWorkNodeConnector>	specialNodesForAgents = new HashMap<>();
	private int lastNodeListId = 0;
	
	@Override
	public long getWorkNodeIdForRun(AgentPtr agentPtr) {
		long agentId = ((IInforesourceInt) agentPtr.getAgentInforesource()).getId();
		if (specialNodesForAgents.containsKey(agentId))
			return -agentId;
		long[] ids = getFreeWorkNodeIds();
		// Round-robin over the current list of free nodes. The cursor wraps to 0 once it runs past
		// the end; with 3 free nodes it goes 0, 1, 2, then 0 again. With no free nodes the array
		// access throws.
		if (lastNodeListId >= ids.length) lastNodeListId = 0;
		return ids[lastNodeListId++];
	}

	public void setLocalNodeForAgent(LocalWorkNodeConnector workNodeConnector, long agentId) {
		specialNodesForAgents.put(agentId, workNodeConnector);
	}

}

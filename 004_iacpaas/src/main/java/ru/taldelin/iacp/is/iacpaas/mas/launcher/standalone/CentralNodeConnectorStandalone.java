/*
 * In-process central node that tracks work node connectors in two maps, free and acquired, keyed
 * by node id. A run is handed to a node by moving it from free to acquired and pushing a run order
 * onto that node's queue. The node goes back to free when its ReturnResultStandaloneMessage is
 * taken from the central queue by waitResult. dedicatedNodes pins an agent id to a node id, and
 * such nodes are left out of the free ids offered for other agents. Map access is synchronized,
 * while the waits poll every 20 ms outside the lock so other threads can change the maps
 * meanwhile.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.ICentralNodeConnector;
import ru.taldelin.iacp.is.iacpaas.mas.ReturnResultInfo;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class CentralNodeConnectorStandalone extends ConnectorStandalone implements ICentralNodeConnector {

	/**
	 * Last id handed out. The central node itself is 0, so work nodes get 1, 2, and so on.
	 */
	private long nodeCounter = 0;
	
	/**
	 * The asserts keep each node id in exactly one of freeNodes and aquiredNodes; dedicatedNodes
	 * maps an agent inforesource id to a node id.
	 */
	private final Map<Long, WorkNodeConnectorStandalone> freeNodes = new HashMap<>();
	private final Map<Long, WorkNodeConnectorStandalone> aquiredNodes = new HashMap<>();
	private final Map<Long, Long> dedicatedNodes = new HashMap<>();
	
	public CentralNodeConnectorStandalone() {
		super(0);
	}

	private synchronized int getFreeNodesSize() {
		return freeNodes.size();
	}
	
	@Override
	public void waitFreeWorkNodes() throws StorageException {
		while(getFreeNodesSize() == 0) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public synchronized ReturnResultInfo runProductionBlockOnWorkNode(long workNodeId, long agentId, long messageId, long senderId, long runningServiceId)
			throws StorageException {
		// The node moves to acquired before the push so it cannot be picked again. null is
		// returned because the result arrives later through waitResult.
		WorkNodeConnectorStandalone wnc = freeNodes.remove(workNodeId);
		assert wnc != null;
		aquiredNodes.put(workNodeId, wnc);
		wnc.push(new RunProductionBlockStandaloneMessage(workNodeId, agentId, messageId, senderId, runningServiceId));
		return null;
	}

	@Override
	public synchronized long[] getWorkNodeIds() {
		// Lists every node, free ones first, dedicated ones included.
		long[] result = new long[freeNodes.size() + aquiredNodes.size()];
		int i = 0;
		for (Long n: freeNodes.keySet()) result[i++] = n;
		for (Long n: aquiredNodes.keySet()) result[i++] = n;
		return result;
	}

	@Override
	public synchronized long[] getFreeWorkNodeIds() {
		ArrayList<Long> result = new ArrayList<>(freeNodes.size());
		// For example, with dedicatedNodes {7→2} and free nodes {1,2,3}, the result holds 1 and 3
		// in HashMap order.
		for (Long n: freeNodes.keySet())
			if (!dedicatedNodes.values().contains(n))
				result.add(n);
		Long[] arr = result.toArray(new Long[result.size()]);
		long[] res = new long[arr.length];
		for (int i = 0; i < arr.length; i++) res[i] = arr[i];
		return res;
	}

	@Override
	public ReturnResultInfo waitResult() throws StorageException {
		// Blocks until a result arrives; queued WorkNodeConnected messages are skipped, and any
		// other class throws StorageException.
		ReturnResultInfo res = pop(ReturnResultStandaloneMessage.class).info;
		moveNodeToFree(res);
		return res;
	}

	private synchronized void moveNodeToFree(ReturnResultInfo res) {
		// res.nodeId, set by the sending work node, picks which node is freed.
		WorkNodeConnectorStandalone wnc = aquiredNodes.remove(res.nodeId);
		assert wnc != null;
		assert !freeNodes.containsKey(res.nodeId);
		freeNodes.put(res.nodeId, wnc);
	}

	@Override
	public void test_pong(long workNodeId) throws StorageException {
		pushTo(workNodeId, new PingPongStandaloneMessage(nodeId));
	}

	@Override
	public long test_waitPing() throws StorageException {
		return ((PingPongStandaloneMessage)popx()).nodeId;
	}

	@Override
	public void stopWorkNodes() throws StorageException {
		// Waits until no dedicated node is acquired, then sends a stop message to the nodes that are
		// free at that moment.
		while (!areDedicatedNodesFree()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		stopFreeNodes();
	}

	private synchronized void stopFreeNodes() throws StorageException {
		for (long wnid: freeNodes.keySet()) {
			pushTo(wnid, new StopStandaloneMessage(nodeId));
		}
	}

	private synchronized boolean isDedicatedNodesIsEmpty() {
		return dedicatedNodes.isEmpty();
	}

	private synchronized boolean areDedicatedNodesFree() {
		for (Long n: dedicatedNodes.values())
			if (aquiredNodes.containsKey(n))
				return false;
		return true;
	}

	@Override
	public long getWorkNodeIdForRun(AgentPtr recepient) {
		// A dedicated node is returned at once, without checking that it is free. Otherwise this
		// polls until some non-dedicated free node appears and takes the first one.
		Long recepientNodeId = tryGetDedicatedNode(recepient);
		if (recepientNodeId != null)
			return recepientNodeId;
		while(true) {
			long[] ids = getFreeWorkNodeIds();
			if (ids.length > 0)
				return ids[0];
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized Long tryGetDedicatedNode(AgentPtr recepient) {
		return dedicatedNodes.get(((IInforesourceInt)recepient.getAgentInforesource()).getId());
	}

	@Override
	protected final boolean preprocess(StandaloneMessage msg) {
		// Returning true makes pop discard the message, so WorkNodeConnected never reaches
		// callers.
		return msg instanceof WorkNodeConnected;
	}	
	
	synchronized void connect(long nodeId, WorkNodeConnectorStandalone node) {
		assert node != null;
		// The id must first come from getNextNodeId.
		assert nodeId <= nodeCounter;
		freeNodes.put(nodeId, node);
	}

	long getNextNodeId() {
		return ++nodeCounter;
	}

	private void pushTo(long nodeId, StandaloneMessage standaloneMessage) throws StorageException {
		getNode(nodeId).push(standaloneMessage);
	}

	private synchronized WorkNodeConnectorStandalone getNode(long nodeId) {
		// Checks the free map, then the acquired map, so pushTo reaches any connected node.
		WorkNodeConnectorStandalone wnc = freeNodes.get(nodeId);
		if (wnc == null) {
			wnc = aquiredNodes.get(nodeId);
			assert wnc != null;
		}
		return wnc;
	}

	public synchronized void placeToDedicatedNode(long agentId, long nodeId) {
		dedicatedNodes.put(agentId, nodeId);
	}
}

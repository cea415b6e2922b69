/*
 * Work node side of the in-process connectors. Construction takes the next id from the central
 * node and registers this node there as free. waitRunProductionBlock turns the next run order on
 * its own queue into a ProductionBlockInfo. Both returnResult forms push a
 * ReturnResultStandaloneMessage onto the central node's queue, where waitResult reads it and frees
 * this node.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

import ru.taldelin.iacp.is.iacpaas.mas.IWorkNodeConnector;
import ru.taldelin.iacp.is.iacpaas.mas.ProductionBlockInfo;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class WorkNodeConnectorStandalone extends ConnectorStandalone implements IWorkNodeConnector {

	protected final CentralNodeConnectorStandalone centralNode;

	public WorkNodeConnectorStandalone(CentralNodeConnectorStandalone centralNode) throws MasException {
		// The id is drawn before the object exists, so ids stay unique per central node.
		super(centralNode.getNextNodeId());
		this.centralNode = centralNode;
		// Publishes this before any subclass constructor has set its fields.
		centralNode.connect(nodeId, this);
	}
	
	@Override
	public long getNodeId() throws StorageException {
		return nodeId;
	}

	@Override
	public ProductionBlockInfo waitRunProductionBlock() throws StorageException {
		// A message of another class gives ClassCastException; a stop message throws
		// StopMessageProcessing.
		RunProductionBlockStandaloneMessage msg = popx();
		ProductionBlockInfo result = new ProductionBlockInfo();
		result.agentPtrId = msg.agentId;
		result.runningServiceId = msg.runningServiceId;
		result.messageId = msg.messageId;
		result.senderPtrId = msg.senderId;
		return result;
	}

	@Override
	public void returnResult(ResultCreator rc) throws StorageException {
		pushTo(new ReturnResultStandaloneMessage(nodeId, rc));	
	}

	@Override
	public void returnResult(Throwable t, ResultCreator rc, long senderPtrId) throws StorageException {
		pushTo(new ReturnResultStandaloneMessage(nodeId, t, rc, senderPtrId));
	}

	@Override
	public void test_ping() throws StorageException {
		pushTo(new PingPongStandaloneMessage(nodeId));	
	}

	@Override
	public void test_waitPong() throws StorageException {
		// Any other message class throws StorageException.
		pop(PingPongStandaloneMessage.class);
	}

	void pushTo(StandaloneMessage standaloneMessage) throws StorageException {
		centralNode.push(standaloneMessage);
	}
}

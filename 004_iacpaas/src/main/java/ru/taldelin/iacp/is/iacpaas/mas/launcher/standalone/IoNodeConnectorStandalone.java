/*
 * Work node dedicated to one IoAgent. Construction registers the node with the central node
 * through super, links the agent back to this connector, then pins the agent's id to this node's
 * id. The central node then routes that agent's runs here and keeps the node out of the free ids
 * it offers to others. Messages sent from this node bypass the node queues.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IIoNodeConnector;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IoAgent;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.RunningServiceCentralNodeImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class IoNodeConnectorStandalone extends WorkNodeConnectorStandalone implements IIoNodeConnector {

	private final IoAgent ioAgent;

	public IoNodeConnectorStandalone(CentralNodeConnectorStandalone centralNode, IoAgent ioAgent) throws MasException {
		super(centralNode);
		ioAgent.setIoNodeConnector(this);
		this.ioAgent = ioAgent;
		// Runs after super so nodeId is already assigned.
		centralNode.placeToDedicatedNode(ioAgent.getId(), nodeId);
	}

	@Override
	public IoAgent getIoAgent() {
		return ioAgent;
	}

	/**
	 * Puts the message straight on the running service's queue; the service must be a
	 * RunningServiceCentralNodeImpl.
	 */
	@Override
	public void sendMessage(IRunningService runningService, AgentPtr recepient, Message message, AgentPtr sender)
			throws StorageException {
		((RunningServiceCentralNodeImpl)runningService).pushToQueue(message, recepient, sender);
	}
}

/*
 * Order from the central node to a work node to run a production block, carrying agent, message,
 * sender and running service ids.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

public class RunProductionBlockStandaloneMessage extends StandaloneMessage {

	final long agentId;
	final long messageId;
	final long senderId;
	final long runningServiceId;

	public RunProductionBlockStandaloneMessage(long nodeId, long agentId, long messageId, long senderId, long runningServiceId) {
		super(nodeId);
		this.agentId = agentId;
		this.messageId = messageId;
		this.senderId = senderId;
		this.runningServiceId = runningServiceId;
	}
}

package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

/**
 * Сообщение между узлами, работающими в одной JVM; несёт идентификатор узла-отправителя.
 */
public abstract class StandaloneMessage {

	public final long nodeId;

	protected StandaloneMessage(long nodeId) {
		this.nodeId = nodeId;
	}
}

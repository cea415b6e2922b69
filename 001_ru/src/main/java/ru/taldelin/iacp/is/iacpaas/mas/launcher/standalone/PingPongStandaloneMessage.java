package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

/**
 * Проверка связи между узлами (ping от рабочего узла, pong от центрального).
 */
public class PingPongStandaloneMessage extends StandaloneMessage {

	public PingPongStandaloneMessage(long nodeId) {
		super(nodeId);
	}
}

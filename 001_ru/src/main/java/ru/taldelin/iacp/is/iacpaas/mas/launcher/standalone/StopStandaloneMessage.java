package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

/**
 * Команда узлу завершить работу: получив её, pop() выбрасывает StopMessageProcessing.
 */
public class StopStandaloneMessage extends StandaloneMessage {

	public StopStandaloneMessage(long nodeId) {
		super(nodeId);
	}
}

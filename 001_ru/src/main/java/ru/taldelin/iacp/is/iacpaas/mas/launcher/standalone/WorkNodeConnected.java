package ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone;

/**
 * Уведомление о подключении рабочего узла; центральный узел отбрасывает его при разборе очереди.
 */
public class WorkNodeConnected extends StandaloneMessage {

	public WorkNodeConnected(long nodeId) {
		super(nodeId);
	}
}

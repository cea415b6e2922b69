package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Связь центрального узла с рабочими узлами: выбор свободного узла, запуск на нём блока
 * продукций и получение результатов.
 */
public interface ICentralNodeConnector {

	void waitFreeWorkNodes() throws StorageException;

	/**
	 * Возвращает результат, если блок выполнен сразу (локально), иначе null - результат придёт
	 * через waitResult().
	 */
	ReturnResultInfo runProductionBlockOnWorkNode(long nodeId, long agentId, long messageId, long senderId,
			long runningServiceId) throws MasException, StorageException;

	long[] getWorkNodeIds();

	long[] getFreeWorkNodeIds();

	ReturnResultInfo waitResult() throws StorageException;

	void test_pong(long workNodeId) throws StorageException;

	long test_waitPing() throws StorageException;

	void stopWorkNodes() throws StorageException;

	long getWorkNodeIdForRun(AgentPtr agentPtr);
}

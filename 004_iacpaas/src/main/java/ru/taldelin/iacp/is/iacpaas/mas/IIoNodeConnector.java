package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IIoNodeConnector extends IWorkNodeConnector {
    /**
     * Отправитель передаётся явно; IoAgent всегда передаёт собственный указатель.
     */
    void sendMessage(IRunningService runningService, AgentPtr receiver, Message c, AgentPtr sender)
            throws StorageException;

    // получение доступа к io-агенту
    IoAgent getIoAgent();
}

package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IIoNodeConnector extends IWorkNodeConnector {
    /**
     * The sender is passed explicitly. IoAgent always passes its own pointer.
     */
    void sendMessage(IRunningAuthority runningAuthority, AgentPtr receiver, Message c, AgentPtr sender)
            throws StorageException;

    // получение доступа к запущенному полномочию по идентификатору
    IRunningAuthority getRunningAuthorityById(long runningAuthorityId);

    // получение доступа к io-агенту
    IoAgent getIoAgent();
}

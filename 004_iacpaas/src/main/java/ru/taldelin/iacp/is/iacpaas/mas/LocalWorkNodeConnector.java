package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Выполняет агентов в процессе центрального узла. CentralNodeConnector вызывает runLocally для
 * агентов, зарегистрированных через setLocalNodeForAgent. Методы удалённого узла ниже при
 * включённых утверждениях падают, иначе ничего не делают или возвращают null.
 */
public abstract class LocalWorkNodeConnector implements IIoNodeConnector {
    protected LocalWorkNodeConnector() {

    }

    /**
     * Выброшенное здесь PlatformException CentralNodeConnector превращает в результат со сбоем.
     */
    public abstract ReturnResultInfo runLocally(long messageId, long senderId, long runningServiceId)
            throws PlatformException;

    @Override
    public ProductionBlockInfo waitRunProductionBlock() throws StorageException {
        assert(false);
        return null;
    }

    @Override
    public void returnResult(ResultCreator rc) throws StorageException {
        assert(false);
    }

    @Override
    public void returnResult(Throwable t, ResultCreator rc, long senderPtrId) throws StorageException {
        assert(false);
    }

    @Override
    public final void test_ping() throws StorageException {
        assert(false);
    }

    @Override
    public final void test_waitPong() throws StorageException {
        assert(false);
    }

    @Override
    public IoAgent getIoAgent() {
        assert(false);
        return null;
    }
}

package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Runs agents inside the central node's process. CentralNodeConnector calls runLocally for agents
 * registered with setLocalNodeForAgent. The remote-node methods below fail when assertions are
 * enabled and otherwise do nothing or return null. The ping methods are final.
 */
public abstract class LocalWorkNodeConnector implements IIoNodeConnector {
    protected LocalWorkNodeConnector() {

    }

    /**
     * A PlatformException thrown here becomes a failure result in CentralNodeConnector.
     */
    public abstract ReturnResultInfo runLocally(long messageId, long senderId, long runningAuthorityId)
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
    public void returnResult(Throwable t) throws StorageException {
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
    public IRunningAuthority getRunningAuthorityById(long runningAuthorityId) {
        assert(false);
        return null;
    }

    @Override
    public IoAgent getIoAgent() {
        assert(false);
        return null;
    }
}

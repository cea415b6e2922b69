/*
 * Runs a single work node on the calling thread, using the connector singleton that is set up from
 * the bootstrap options.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Launches a single work node.
 */
final class WorkNodeLauncher extends NodeSetLauncherUtils implements INodeSetLauncher {
    
    private IacpaasToolbox toolbox;
    
    public WorkNodeLauncher(IacpaasToolbox toolbox) {
        // Creates the process-wide connector, so a second launcher trips init's assertion unless
        // free was called in between.
        WorkNodeConnector.init((MasOptions) MasBootstrapper.options);
        this.toolbox = toolbox;
    }
    @Override
    public void launch() throws StorageException {
        // Blocks until the work node stops, which is why waitFinish has nothing left to wait for.
        processWorkNode(WorkNodeConnector.getInstance(), toolbox);
    }
    @Override
    public void waitFinish() throws StorageException {
        
    }
    @Override
    public IRunningAuthority getInitialRunningAuthority() throws StorageException {
        assert false;
        return null;
    }
}

/*
 * Launches the central node. The constructor initialises the CentralNodeConnector singleton from
 * the bootstrap options, so only one launcher can be built while that singleton lives. launch
 * hands the connector, the platform toolbox and the MAS facet to processCentralNode.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

final class CentralNodeLauncher extends NodeSetLauncherUtils
        implements INodeSetLauncher {
    private IacpaasToolbox toolbox;
    private MasFacetImpl masFacet;

    public CentralNodeLauncher(MasFacetImpl masFacet) {
        CentralNodeConnector.init((MasOptions) MasBootstrapper.options);
        this.toolbox = IacpaasToolboxImpl.get();
        this.masFacet = masFacet;
    }

    @Override
    public void launch() throws PlatformException {
        processCentralNode(CentralNodeConnector.getInstance(), toolbox, masFacet);
    }

    @Override
    public void waitFinish() throws StorageException {
    }

    @Override
    public IRunningAuthority getInitialRunningAuthority() throws StorageException {
        // The central node has no initial running authority: with assertions enabled this call
        // fails, otherwise it returns null.
        assert (false);
        return null;
    }
}

/*
 * Launcher for the central node. The constructor initialises the CentralNodeConnector singleton
 * from the bootstrap options and captures the global toolbox. It must therefore run after
 * IacpaasToolboxImpl.create(), and only once, given init's assertion. launch then drives the
 * central node through the inherited processCentralNode.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public final class CentralNodeLauncher extends NodeSetLauncherUtils implements INodeSetLauncher {

	public CentralNodeLauncher(
			final MasFacetImpl masFacet
	) {
		CentralNodeConnector.init((MasOptions) MasBootstrapper.options);
		toolbox = IacpaasToolboxImpl.get();
		this.masFacet = masFacet;
	}
	
	public IRunningService runService(IService service, IConcept user, IRunningService parentService)
			throws PlatformException {
		assert service != null;
		assert parentService != null;
		return masFacet.runService(service, user, parentService);
	}

	@Override
	public void launch() throws PlatformException {
		processCentralNode(CentralNodeConnector.getInstance(), toolbox, masFacet);
	}

	
	private IacpaasToolbox toolbox;
	private MasFacetImpl masFacet;

	/**
	 * Returns at once; the central node has nothing to wait on here.
	 */
	@Override
	public void waitFinish() throws StorageException {
		
	}

	@Override
	public IRunningService getInitialRunningService() throws StorageException {
		// Not available on the central node: fails under assertions and otherwise returns null.
		assert false;
		return null;
	}
	
	
}

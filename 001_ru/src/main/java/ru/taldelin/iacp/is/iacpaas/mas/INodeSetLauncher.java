/*
 * Contract for launching a set of nodes, waiting for them to finish and fetching the initial
 * running service.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface INodeSetLauncher {
	
	void launch() throws PlatformException;

	void waitFinish() throws StorageException;
	
	IRunningService getInitialRunningService() throws StorageException;

}

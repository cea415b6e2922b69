/*
 * Contract for starting a node set with launch, waiting with waitFinish, and obtaining the initial
 * running authority.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface INodeSetLauncher {
    void launch() throws PlatformException;

    void waitFinish() throws StorageException;

    IRunningAuthority getInitialRunningAuthority() throws StorageException;
}

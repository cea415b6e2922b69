/*
 * Gives a service's inforesource and the inforesources of its initial and UI controller agents;
 * AuthorityImpl builds it from the service-structure link.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IServiceInfo {
    IInforesource getInitAgentInforesource() throws StorageException;

    IInforesource getUiControllerAgentInforesource() throws StorageException;

    IInforesource getServiceInforesource() throws StorageException;
}

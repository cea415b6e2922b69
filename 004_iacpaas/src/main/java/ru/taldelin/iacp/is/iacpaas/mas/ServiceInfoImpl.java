/*
 * Reads a service's declared agents from the service inforesource, finding the init agent and the
 * UI controller by following named links from its axiom.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ServiceInfoImpl implements IServiceInfo {
    private final IInforesource serviceInforesource;

    public ServiceInfoImpl(IInforesource serviceInforesource) {
        this.serviceInforesource = serviceInforesource;
    }

    @Override
    public IInforesource getInitAgentInforesource() throws StorageException {
        return getAgentInforesource("инициализирующий агент");
    }

    @Override
    public IInforesource getUiControllerAgentInforesource() throws StorageException {
        return getAgentInforesource("интерфейсный контроллер");
    }

    @Override
    public IInforesource getServiceInforesource() throws StorageException {
        return serviceInforesource;
    }

    /**
     * Both getters share this lookup. The central-node start code turns any exception from the
     * init-agent lookup into an AuthorityException, and treats an exception from the controller
     * lookup as an absent controller.
     */
    private IInforesource getAgentInforesource(String path) throws StorageException {
        return serviceInforesource.getAxiom().goToULink(path).getInforesource();
    }
}

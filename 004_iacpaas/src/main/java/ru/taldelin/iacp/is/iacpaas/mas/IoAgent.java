package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.AuthorityException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Sends messages through its IIoNodeConnector. setIoNodeConnector must run before sendMessage.
 */
public abstract class IoAgent extends Agent {

    private IIoNodeConnector  ioNodeConnector;

    public IoAgent(IRunningAuthority runningAuthority, IInforesource agentInforesource) {
        super(runningAuthority, agentInforesource);
        IacpaasToolboxImpl.get().mas();
    }

    public void setIoNodeConnector(IIoNodeConnector connector) {
        ioNodeConnector = connector;
    }

    protected void sendMessage(IRunningAuthority runningAuthority, AgentPtr agent, Message message)
            throws StorageException {
        assert (local != null) : "Агент ввода-вывода должен всегда работать как экземпляр";
        // The sender is always this agent's own pointer, so local must be set.
        ioNodeConnector.sendMessage(runningAuthority, agent, message, new AgentPtr(local));
    }

    protected IRunningAuthority getRunningAuthority(long id) {
        return ioNodeConnector.getRunningAuthorityById(id);
    }

    public Message restoreMessage(IConceptInt concept) throws MasException, StorageException {
        return masi().restoreMessage(concept.getInforesource());
    }

    protected <T extends Message> T createMessageByTemplate(String section, String messageTemplate)
            throws MasException, StorageException {
        return masi().createMessageByTemplate(masi().getMessageTemplate(section, messageTemplate));
    }

    // utils
    protected IRunningAuthority[] getRunningAuthorities(String serviceName, int userId)
            throws AuthorityException, StorageException {
        return masi().getRunningAuthorities(serviceName, userId);
    }

    protected IRunningAuthority[] getRunningAuthorities(IInforesource service, int userId)
            throws AuthorityException, StorageException {
        return masi().getRunningAuthorities(service, userId);
    }

    protected IRunningAuthority getRootAuthority()
            throws StorageException {
        return masi().getRootAuthority();
    }

    protected void checkCanInteractWithThisRunningAuthority(IRunningAuthority runningAuthority) {
    }

    /**
     * Every helper here needs mas to be a MasFacetImpl. Any other MasFacet implementation throws
     * ClassCastException.
     */
    private MasFacetImpl masi() {
        return (MasFacetImpl)mas;
    }

    /**
     * Needs local set and implemented as IInforesourceInt.
     */
    public long getId() {
        return ((IInforesourceInt)local).getId();
    }
}

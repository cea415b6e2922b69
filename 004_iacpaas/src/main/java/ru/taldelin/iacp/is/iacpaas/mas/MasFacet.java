package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Facet for creating agent instances, finding agent resources and message templates, and building
 * messages from templates.
 */
public interface MasFacet extends IacpaasFacet {

    AgentPtr createAgentInstance(String agentName, IRunningAuthority authority) throws MasException, StorageException;
    IInforesource getAgentInforesource(String agentName, IRunningAuthority authority) throws StorageException;
    IInforesource getMessageTemplate(String section, String messageName) throws StorageException;
    <T extends Message> T createMessageByTemplate(IInforesource template) throws MasException;
    AgentPtr getAgentPtr(IInforesource agent) throws MasException;
}

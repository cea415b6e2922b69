/*
 * Declares the multi-agent facet. Agents are instantiated, or their inforesources located, either
 * by name or by inforesource code. Message templates are found by section and name or by code. A
 * template can be turned into a Message of the caller's chosen type, and an agent inforesource can
 * be wrapped as an AgentPtr.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Фасет для создания экземпляров агентов, поиска инфоресурсов агентов и шаблонов сообщений,
 * создания сообщений по шаблонам.
 */
public interface MasFacet extends IacpaasFacet {

    AgentPtr createAgentInstance(String agentName, IRunningService runningService) throws MasException, StorageException;
    AgentPtr createAgentInstance(long agentIrCode, IRunningService runningService) throws MasException, StorageException;
    /**
     * The name-based lookup needs the running service, while the code-based lookup below does not.
     */
    IInforesource getAgentInforesource(String agentName, IRunningService runningService) throws StorageException;
    IInforesource getAgentInforesource(Long agentIrCode) throws StorageException;
    IInforesource getMessageTemplate(String section, String messageName) throws StorageException;
    IInforesource getMessageTemplate(Long templateIrCode) throws StorageException;
    String getMessageTemplateClassName(IInforesource templateIr) throws StorageException;
    <T extends Message> T createMessageByTemplate(IInforesource template) throws MasException;
    AgentPtr getAgentPtr(IInforesource agent) throws MasException;
    void clearLogStart(IRunningService runningService) throws StorageException;
}

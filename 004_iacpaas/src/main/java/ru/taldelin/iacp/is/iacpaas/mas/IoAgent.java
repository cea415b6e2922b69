/*
 * Agent that also restores messages, creates messages from templates and looks up running
 * services, all by casting its mas facet to MasFacetImpl. Sends go out through the injected
 * connector, with the agent's own pointer as sender.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Агент ввода-вывода: отправляет сообщения через свой IIoNodeConnector. setIoNodeConnector должен
 * быть вызван до sendMessage.
 */
public abstract class IoAgent extends Agent {

    /**
     * Stays null until setIoNodeConnector is called; sendMessage then throws NullPointerException.
     */
    private IIoNodeConnector ioNodeConnector;

    public IoAgent(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public void setIoNodeConnector(IIoNodeConnector connector) {
        ioNodeConnector = connector;
    }

    protected void sendMessage(IRunningService runningService, AgentPtr agent, Message message)
            throws StorageException {
        // This assertion fires only when assertions are enabled. Otherwise a null local reaches
        // the AgentPtr constructor, whose own assertion is likewise optional.
        assert (local != null) : "Агент ввода-вывода должен всегда работать как экземпляр";
        // Отправителем всегда является собственный указатель агента, поэтому local должен быть задан.
        ioNodeConnector.sendMessage(runningService, agent, message, new AgentPtr(local));
    }

    public Message restoreMessage(IConceptInt concept) throws MasException, StorageException {
        // The concept's inforesource must be an IInforesourceInt, because the facet restores the
        // message from that inforesource rather than from the concept itself.
        return masi().restoreMessage((IInforesourceInt) concept.getInforesource());
    }

    protected <T extends Message> T createMessageByTemplate(String section, String messageTemplate)
            throws MasException, StorageException {
        // Two facet calls: the template is first found by section and template name, then a
        // message of type T is built from it.
        return masi().createMessageByTemplate(masi().getMessageTemplate(section, messageTemplate));
    }

    // utils
    protected IRunningServiceInt[] getRunningServices(String solverName, IConcept user)
            throws StorageException {
        return masi().getRunningServices(solverName, user);
    }

    protected IRunningServiceInt[] getRunningServices(IInforesource solver, IConcept user)
            throws StorageException {
        return masi().getRunningServices(solver, user);
    }

    protected IRunningServiceInt getRootService()
            throws StorageException {
        return masi().getRootService();
    }

    /**
     * Все вспомогательные методы требуют, чтобы mas был MasFacetImpl.
     */
    private MasFacetImpl masi() {
        // A facet of any other type throws ClassCastException here.
        return (MasFacetImpl)mas;
    }

    /**
     * Требует заданного local, реализующего IInforesourceInt.
     */
    public long getId() {
        return ((IInforesourceInt)local).getId();
    }
}

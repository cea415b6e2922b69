/*
 * Collects the messages a production block emits, each paired with the agent that should handle
 * it; ResultExtractor later turns the list into ids for the central node. The sender is set
 * separately and is null until setSender is called.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.List;
import java.util.Vector;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public abstract class ResultCreator {
    
    protected final MasFacet mas;
    
    private final IRunningAuthority runningAuthority;

    private AgentPtr sender;

    
    protected ResultCreator(MasFacet mas, IRunningAuthority runningAuthority) {
        this.runningAuthority = runningAuthority;
        this.mas = mas;
    }

    public static class Msg {
        public final AgentPtr agentHandler;
        public final Message msg;

        public Msg(IInforesource agent, Message msg) {
            this.agentHandler = new AgentPtr(agent);
            this.msg = msg;
        }
        public Msg(AgentPtr agentInstance, Message msg) {
            this.agentHandler = agentInstance;
            this.msg = msg;
        }
    }
    
    /**
     * Kept in the order messages are added; ResultExtractor reads that order into its parallel
     * arrays.
     */
    List<Msg> messages = new Vector<Msg>();
    /**
     * Resolves the agent by name through the facet in the context of this creator's running
     * authority; returns the message unchanged so the caller can keep using it.
     */
    public Message addMessage(String agentName, Message msg) throws StorageException {
        messages.add(
                new Msg(mas.getAgentInforesource(agentName, runningAuthority), 
                        msg)
                );
        return msg;
    }
    public Message addMessage(AgentPtr agentInstance, Message msg) throws StorageException {
        messages.add(new Msg(agentInstance, msg));
        return msg;
    }
    void setSender(AgentPtr sender) {
        this.sender = sender;
    }
    public AgentPtr getSender() {
        return sender;
    }
    
}

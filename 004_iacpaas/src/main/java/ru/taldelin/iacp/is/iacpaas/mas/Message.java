/*
 * Base for messages backed by an inforesource. Subclasses fill their content through msgGen. The
 * nested Creator builds messages from templates found by section and name, and registers each one
 * with a ResultCreator for a target agent. Urgency is a mutable flag held apart from the stored
 * data, and the MasFacet is kept to resolve agent pointers.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public abstract class Message  {

    protected final IInforesource messageInforesource;
    /**
     * False until setUrgency changes it.
     */
    private boolean isUrgent;
    private final MasFacet mas;

    protected Message(IInforesource messageInforesource, MasFacet mas) {
        this.messageInforesource = messageInforesource;
        this.mas = mas;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public final IInforesource getInforesource() {
        return messageInforesource;
    }

    public final void setUrgency(boolean isUrgent) {
        this.isUrgent = isUrgent;
    }

    /**
     * The message itself is passed to getGenerator, and generation starts at the resource root.
     */
    protected IConceptGenerator msgGen() throws StorageException {
        return messageInforesource.getGenerator(this).generateFromRoot();
    }

    /**
     * Subclasses call a createInt overload; the result is whatever rc.addMessage returns, cast
     * unchecked to the caller's type.
     */
    public static abstract class Creator {
        protected final ResultCreator rc;

        protected final MasFacet mas;
        private final String section;
        private final IInforesource messageTemplate;

        /**
         * With a null messageName no template is looked up and messageTemplate stays null, so only
         * createInt(AgentPtr, String) still resolves a template itself; storage errors become
         * MasException.
         */
        protected Creator(ResultCreator rc, String section, String messageName) throws MasException {
            try {
                this.rc = rc;
                this.mas = rc.mas;
                this.section = section;
                if (messageName != null) {
                    this.messageTemplate = rc.mas.getMessageTemplate(this.section, messageName);
                } else {
                    messageTemplate = null;
                }
            } catch (StorageException ex) {
                throw new MasException(ex);
            }
        }

        protected <T extends Message> T createInt(String agentName) throws MasException {
            try {
                return (T) rc.addMessage(agentName, rc.mas.createMessageByTemplate(messageTemplate));
            } catch (StorageException ex) {
                throw new MasException(ex);
            }
        }

        protected <T extends Message> T createInt(Long agentIrCode) throws MasException {
            try {
                return (T) rc.addMessage(agentIrCode, rc.mas.createMessageByTemplate(messageTemplate));
            } catch (StorageException ex) {
                throw new MasException(ex);
            }
        }

        protected <T extends Message> T createInt(AgentPtr agent) throws MasException {
            try {
                return (T) rc.addMessage(agent, rc.mas.createMessageByTemplate(messageTemplate));
            } catch (StorageException ex) {
                throw new MasException(ex);
            }
        }

        /**
         * The template is resolved on each call from the stored section, so one Creator can send
         * messages with different names.
         */
        protected <T extends Message> T createInt(AgentPtr agent, String messageName) throws MasException {
            try {
                IInforesource msgTpl = rc.mas.getMessageTemplate(section, messageName);
                return (T) rc.addMessage(agent, rc.mas.createMessageByTemplate(msgTpl));
            } catch (StorageException ex) {
                throw new MasException(ex);
            }
        }
    }

    /**
     * The concept's inforesource is resolved first, and a storage failure there is rewrapped as
     * MasException.
     */
    protected AgentPtr getAgentPtr(IConcept agent) throws MasException {
        try {
            return getAgentPtr(agent.getInforesource());
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    protected AgentPtr getAgentPtr(IInforesource agent) throws MasException {
        return mas.getAgentPtr(agent);
    }
}

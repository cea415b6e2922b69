/*
 * Builds and reads a message asking the system agent to run an authority. The authority is stored
 * as a link named "полномочие", and the creator always addresses the message to the system agent
 * by its name. Either setAuthority overload writes that link. getAuthority reads it back and wraps
 * the linked concept as an IAuthority.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.bootstrap.IkbiToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.ias.IAuthority;
import ru.taldelin.iacp.is.iacpaas.mas.AuthorityImpl;
import ru.taldelin.iacp.is.iacpaas.mas.IkbiMasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Сообщение системному агенту о запуске полномочия
 */
public class RunAuthorityMessage extends Message {
    public final static String section = Names.MAS_SECTION_FULL_NAME, messageName = "Запустить полномочие";
    public RunAuthorityMessage(IInforesource messageInforesource, IkbiMasFacet mas) {super(messageInforesource, mas);}
    
    public RunAuthorityMessage setAuthority(IConcept authority) throws StorageException {
        msgGen().generateULink("полномочие", authority);
        return this;
    }
    
    /**
     * Reads the "полномочие" link through the axiom's meta lookup and wraps the target in
     * AuthorityImpl, so callers get the authority interface rather than a raw concept.
     */
    public IAuthority getAuthority() throws StorageException {
        return new AuthorityImpl(messageInforesource.getAxiom().getLinkFromMeta("полномочие"));
    }
    
    /**
     * Resolves the authority by name through the toolbox's ias facet, then links its root concept,
     * so both overloads store the same kind of link.
     */
    public RunAuthorityMessage setAuthority(String authority) throws StorageException {
        return setAuthority(IkbiToolboxImpl.get().ias().getAuthority(authority).getRoot());
    }
    
    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException { super(rc, section, messageName);}
        /**
         * Unlike creators that take an AgentPtr, this one fixes the addressee to the system
         * agent's name.
         */
        public RunAuthorityMessage create() throws MasException { return (RunAuthorityMessage) createInt(Names.SYSTEM_AGENT_NAME); }
    }
}

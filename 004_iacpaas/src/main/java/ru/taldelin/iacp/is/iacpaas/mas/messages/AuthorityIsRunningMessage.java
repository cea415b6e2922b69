/*
 * Announces that an authority has been started, carrying a link to the running authority and the
 * name of its domain. Setters append to the message through msgGen() and return this, for example
 * create(agent).setRunningAuthority(r).setDomainName("d"). The getters read the same two children
 * back from the axiom by their meta names.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class AuthorityIsRunningMessage extends Message {

    private IRelation[] messages = null;

    public AuthorityIsRunningMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IInforesource getRunningAuthority() throws StorageException {
        // getLinkFromMeta finds the link made by setRunningAuthority, and the method returns the
        // inforesource holding its target.
        return messageInforesource.getAxiom().getLinkFromMeta("запущенное полномочие").getInforesource();
    }

    public String getDomainName() throws StorageException {
        // The stored value is cast to String, the type setDomainName writes.
        return (String) messageInforesource.getAxiom().nextByMeta("предметная область").getValue();
    }

    public AuthorityIsRunningMessage setRunningAuthority(IInforesource runningAuthority) throws StorageException {
        msgGen().generateULink("запущенное полномочие", runningAuthority);
        return this;
    }

    public AuthorityIsRunningMessage setDomainName(String domainName) throws StorageException {
        msgGen().generateWithValue("предметная область", domainName);
        return this;
    }

    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            // Registered as "Полномочие запущено" in the core section; create casts the result of
            // createInt to this class.
            super(rc, Names.CORE_SECTION_FULL_NAME, "Полномочие запущено");
        }

        public AuthorityIsRunningMessage create(AgentPtr agent) throws MasException {
            return (AuthorityIsRunningMessage) createInt(agent);
        }
    }
}

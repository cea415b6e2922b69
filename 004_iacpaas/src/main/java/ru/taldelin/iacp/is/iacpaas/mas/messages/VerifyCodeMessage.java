/*
 * Message asking a verifier to check compiled code for an agent. It carries a link to the agent
 * inforesource and any number of "элемент" entries, each named and holding bytecode as a blob.
 * getCodeEntries lists them from the message axiom. Creator sends to a given agent or to the core
 * section's "Верификатор кода".
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class VerifyCodeMessage extends Message {
    public static final String section = Names.CORE_SECTION_FULL_NAME;

    public VerifyCodeMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public VerifyCodeMessage setAgent(IInforesource agent) throws StorageException {
        msgGen().generateULink("агент", agent);
        return this;
    }

    public IInforesource getAgent() throws StorageException {
        return messageInforesource.gotoByMetaULink("агент").getInforesource();
    }

    public VerifyCodeMessage setCodeEntry(String entryName, Blob entryCode) throws StorageException {
        // Each call adds a new entry and names are not checked for repeats, so the same name twice
        // gives two entries.
        msgGen().generateWithName("элемент", entryName).generateWithValue("байткод", entryCode);
        return this;
    }

    public IConcept[] getCodeEntries() throws StorageException {
        // Returns the entry concepts themselves, so callers read each name and its "байткод"
        // child.
        return messageInforesource.getAxiom().nextSetByMeta("элемент");
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(
                    rc,
                    section,
                    "Проверить код"
            );
        }

        public VerifyCodeMessage create(AgentPtr agent) throws MasException {
            return (VerifyCodeMessage)createInt(agent);
        }

        public VerifyCodeMessage create() throws MasException {
            // With no agent given, the message goes to "Верификатор кода" under the core section.
            return (VerifyCodeMessage)createInt(Pathes.join(section, "Верификатор кода"));
        }
    }
}

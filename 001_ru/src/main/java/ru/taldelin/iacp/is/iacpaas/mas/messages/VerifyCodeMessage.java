/*
 * Builds and reads a request to verify code: the message links the agent inforesource under
 * "агент" and holds named code entries, each an "элемент" node with its bytecode below it. The
 * nested Creator produces instances from the "Проверить код" entry in the core folder, addressed
 * either to a given agent pointer or to "Верификатор кода" in that folder.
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

    public static final String folder = Names.CORE_FOLDER_FULL_NAME;

    public VerifyCodeMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public VerifyCodeMessage setAgent(IInforesource agent) throws StorageException {
        msgGen().generateULink("агент", agent);
        return this;
    }

    public IInforesource getAgent() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("агент", this).getInforesource();
    }

    public VerifyCodeMessage setCodeEntry(String entryName, Blob entryCode) throws StorageException {
        // Each call adds one "элемент" named entryName with a "байткод" child holding entryCode,
        // so each name stays paired with its code.
        msgGen()
            .generateWithName("элемент", entryName)
            .generateWithValue("байткод", entryCode);
        return this;
    }

    public IConcept[] getCodeEntries() throws StorageException {
        // Returns the entry nodes, not the blobs; each blob sits one level down under its
        // "элемент".
        return messageInforesource.getRoot(this).getDirectSuccessorsByMeta("элемент", this);
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, folder, "Проверить код");
        }

        public VerifyCodeMessage create(AgentPtr agent) throws MasException {
            return (VerifyCodeMessage) createInt(agent);
        }

        public VerifyCodeMessage create() throws MasException {
            return (VerifyCodeMessage) createInt(Pathes.join(folder, "Верификатор кода"));
        }
    }
}

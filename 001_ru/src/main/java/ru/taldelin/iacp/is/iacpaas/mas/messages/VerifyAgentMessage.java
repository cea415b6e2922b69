/*
 * Builds and reads a request to verify an agent: the message links the agent inforesource under
 * "агент" and carries bytecode blobs as "байткод" values on its root. The nested Creator produces
 * instances from the "Проверить агент" entry in the core folder, addressed either to a given agent
 * pointer or to "Верификатор кода" in that folder. Setters return this so they can be chained.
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

public class VerifyAgentMessage extends Message {

    public static final String folder = Names.CORE_FOLDER_FULL_NAME;

    public VerifyAgentMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public VerifyAgentMessage setAgent(IInforesource agent) throws StorageException {
        msgGen().generateULink("агент", agent);
        return this;
    }

    public IInforesource getAgent() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("агент", this).getInforesource();
    }

    public VerifyAgentMessage setBytecodeBlobs(Blob[] bytecodes) throws StorageException {
        // Each blob becomes its own "байткод" value, in array order; an empty array adds nothing
        // and a null array throws NullPointerException.
        for (Blob bc : bytecodes) {
            msgGen().generateWithValue("байткод", bc);
        }
        return this;
    }

    public IConcept[] getBytecodeConcepts() throws StorageException {
        // Only direct successors of the root are returned, which is where setBytecodeBlobs puts
        // them.
        return messageInforesource.getRoot(this).getDirectSuccessorsByMeta("байткод", this);
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, folder, "Проверить агент");
        }

        public VerifyAgentMessage create(AgentPtr agent) throws MasException {
            // The cast assumes createInt builds a VerifyAgentMessage for this creator's entry.
            return (VerifyAgentMessage) createInt(agent);
        }

        public VerifyAgentMessage create() throws MasException {
            return (VerifyAgentMessage) createInt(Pathes.join(folder, "Верификатор кода"));
        }
    }
}

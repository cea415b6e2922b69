/*
 * A message that asks for an agent to be loaded: it carries the agent's inforesource as a "агент"
 * link and its bytecode as a Blob under "байткод". Creator addresses the message either to a given
 * agent or to the agent named "Загрузчик кода" inside the shared folder. The setters return this
 * for chaining, and the getters read the same meta names back.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class LoadAgentMessage extends Message {
    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, folder, "Загрузить агент");
        }

        public LoadAgentMessage create(AgentPtr agent) throws MasException {
            return (LoadAgentMessage)createInt(agent);
        }

        public LoadAgentMessage create() throws MasException {
            // The receiver path is built by joining the folder with the loader's name.
            return (LoadAgentMessage)createInt(Pathes.join(folder, "Загрузчик кода"));
        }
    }

    public LoadAgentMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public LoadAgentMessage setAgent(IInforesource agent) throws StorageException {
        msgGen().generateULink("агент", agent);
        return this;
    }

    public IInforesource getAgent() throws StorageException {
        // Follows the single link made by setAgent and returns the inforesource that the linked
        // concept belongs to.
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("агент", this).getInforesource();
    }

    public LoadAgentMessage setCode(Blob code) throws StorageException {
        // Unlike the CipherMessage setters, this has no check for an existing "байткод" successor
        // before generating one.
        msgGen().generateWithValue("байткод", code);
        return this;
    }

    public Blob getCode() throws StorageException {
        return (Blob)messageInforesource.getSuccessorByMeta("байткод", this).getValue();
    }

    /**
     * Shared by the Creator constructor and the no-argument create, so the message folder and the
     * loader's location stay the same.
     */
    public static final String folder = Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME;
}

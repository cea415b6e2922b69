/*
 * Models a message for loading an agent, holding a link to the agent inforesource and its code as
 * a blob. Setters write these into the message through msgGen and return the same message for
 * chaining, and getters read them back by the same meta names. The nested Creator builds these
 * messages under the shared folder.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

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
    /**
     * Creator uses this both as its base folder and as the prefix of the path passed by create()
     * without arguments.
     */
    public static final String folder = Pathes.join(
            "Платформа IACPaaS",
            "Разработка программных ЕХ");

    public LoadAgentMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public LoadAgentMessage setAgent(IInforesource agent) throws StorageException {
        // getAgent reads this link back by the same meta name as a single linked successor.
        msgGen().generateULink("агент", agent);
        return this;
    }

    public IInforesource getAgent() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("агент").getInforesource();
    }


    public LoadAgentMessage setCode(Blob code) throws StorageException {
        msgGen().generateWithValue("байткод", code);
        return this;
    }

    public Blob getCode() throws StorageException {
        // The cast expects the value stored under this meta name to be a Blob, as setCode writes
        // it.
        return (Blob) messageInforesource.getSuccessorByMeta("байткод").getValue();
    }


    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, folder, "Загрузить агент");
        }

        public LoadAgentMessage create(AgentPtr agent) throws MasException {
            return (LoadAgentMessage) createInt(agent);
        }

        public LoadAgentMessage create() throws MasException {
            // Builds the message from a path inside folder rather than from an agent pointer.
            return (LoadAgentMessage) createInt(Pathes.join(folder, "Загрузчик кода"));
        }
    }
}

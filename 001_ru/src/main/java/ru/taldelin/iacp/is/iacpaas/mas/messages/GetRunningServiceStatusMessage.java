/*
 * Wraps a request for the state of a running service, identified by the id of its inforesource.
 * The sender builds it through Creator for an explicit recipient and sets the id with
 * setRunningService. The receiver reads the id back from the same concept name. Unlike
 * FinishServiceMessage, create takes the recipient as an AgentPtr instead of always naming the
 * system agent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Запрос системному агенту о состоянии запущенного сервиса, заданного идентификатором.
 */
public class GetRunningServiceStatusMessage extends Message {

    /**
     * Public so other code can name this message kind by the same section and name that Creator
     * passes to Message.Creator.
     */
    public static final String section = Names.CORE_FOLDER_FULL_NAME;
    public static final String messageName = "Получить состояние запущенного сервиса";

    public GetRunningServiceStatusMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public GetRunningServiceStatusMessage setRunningService(long runningServiceId) throws StorageException {
        msgGen().generateWithValue("идентификатор запущенного сервиса", runningServiceId);
        return this;
    }

    public long getRunningService() throws StorageException {
        // Reads the concept written by setRunningService; as with
        // FinishServiceMessage.setRunningServiceId, the id is meant to be set once per message.
        return (long) messageInforesource.getSuccessorByMeta("идентификатор запущенного сервиса", this).getValue();
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, section, messageName);
        }

        public GetRunningServiceStatusMessage create(AgentPtr agent) throws MasException {
            return (GetRunningServiceStatusMessage) createInt(agent);
        }
    }
}

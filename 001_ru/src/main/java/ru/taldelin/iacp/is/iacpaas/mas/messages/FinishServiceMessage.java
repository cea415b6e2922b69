/*
 * Wraps a message inforesource that asks the system agent to finish a running service. The sender
 * gets the message from Creator.create, then writes the target with setRunningServiceId. The
 * receiver reads the target back with getRunningServiceId under the same concept name, so that
 * name must match in both places.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Просит системного агента остановить запущенный сервис, заданный идентификатором его инфоресурса.
 */
public class FinishServiceMessage
        extends Message {
    public FinishServiceMessage(
            final IInforesource messageInforesource,
            MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Каждый вызов порождает новое понятие, поэтому задавать идентификатор нужно один раз.
     */
    public FinishServiceMessage setRunningServiceId(long runningServiceId)
            throws StorageException {
        msgGen()
                .generateWithValue("идентификатор запущенного сервиса", Long.valueOf(runningServiceId));
        return this;
    }

    public long getRunningServiceId()
            throws StorageException {
        // Reads the value that setRunningServiceId boxed as a Long and unboxes it back to a long.
        return (Long) messageInforesource
                .getSuccessorByMeta("идентификатор запущенного сервиса", this)
                .getValue();
    }

    public static final class Creator
            extends Message.Creator {
        public Creator(ResultCreator rc)
                throws MasException {
            // The core folder and this name identify the message kind to Message.Creator; the
            // other message classes here pass the same core folder with their own names.
            super(rc,
                    Names.CORE_FOLDER_FULL_NAME,
                    "Завершить работу сервиса");
        }

        /**
         * Всегда адресовано Names.SYSTEM_AGENT_NAME.
         */
        public FinishServiceMessage create()
                throws MasException {
            return (FinishServiceMessage) createInt(Names.SYSTEM_AGENT_NAME);
        }
    }
}

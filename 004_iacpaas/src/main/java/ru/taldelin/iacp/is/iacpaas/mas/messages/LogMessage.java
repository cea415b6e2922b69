/*
 * Declares the message type "Записать в журнал" in the core folder. The wrapper adds no accessors
 * of its own and serves only as the typed result of its Creator.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class LogMessage extends Message {
    public LogMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Names.CORE_FOLDER_FULL_NAME, "Записать в журнал");
        }

        /**
         * Only the AgentPtr overload is given here.
         */
        public LogMessage create(AgentPtr agent) throws MasException {
            // Casts the generic createInt result down to LogMessage.
            return (LogMessage)createInt(agent);
        }


    }
}

/*
 * Builds and reads the message that asks the system agent to finish a running authority,
 * identified by a long id stored under one meta name. Creator always addresses the system agent.
 * getRunningAuthorityId unboxes the stored Long, so it throws NullPointerException when the id was
 * never set.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class FinishAuthorityMessage
        extends Message {
    public FinishAuthorityMessage(
            final IInforesource messageInforesource,
            MasFacet mas) {
        super(messageInforesource, mas);
    }

    public FinishAuthorityMessage setRunningAuthorityId(long runningAuthorityId)
            throws StorageException {
        // No existing field is looked up first, so each call generates another id field, and the
        // getter reads whichever one gotoByMeta finds.
        msgGen()
                .generateWithValue("идентификатор запущенного полномочия", Long.valueOf(runningAuthorityId));
        return this;
    }

    public long getRunningAuthorityId()
            throws StorageException {
        return (Long) messageInforesource
                .gotoByMeta("идентификатор запущенного полномочия")
                .getValue();
    }

    public static final class Creator
            extends Message.Creator {
        public Creator(ResultCreator rc)
                throws MasException {
            super(rc,
                    Names.CORE_SECTION_FULL_NAME,
                    "Завершить работу полномочия");
        }

        /**
         * The receiver is fixed to Names.SYSTEM_AGENT_NAME, so no agent argument is taken.
         */
        public FinishAuthorityMessage create()
                throws MasException {
            return (FinishAuthorityMessage) createInt(Names.SYSTEM_AGENT_NAME);
        }
    }
}

/*
 * Defines a request message that carries a single long, the identifier of a running authority,
 * under the meta name "идентификатор запущенного полномочия". setAuthority writes it through the
 * message generator and getRunningAuthority reads it back. The public section and messageName
 * constants name the message type that the nested Creator passes to its superclass.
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

public class GetRunningAuthorityStatusMessage extends Message {

    public static final String section = Names.CORE_SECTION_FULL_NAME;
    public static final String messageName = "Получить состояние запущенного полномочия";

    public GetRunningAuthorityStatusMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public GetRunningAuthorityStatusMessage setAuthority(long runningAuthorityId) throws StorageException {
        msgGen().generateWithValue("идентификатор запущенного полномочия", runningAuthorityId);
        return this;
    }

    /**
     * Reads the value of the concept found by that meta name and casts it to long, so setAuthority
     * must have run on this message first.
     */
    public long getRunningAuthority() throws StorageException {
        return (long)messageInforesource.gotoByMeta("идентификатор запущенного полномочия").getValue();
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, section, messageName);
        }

        @Override
        public GetRunningAuthorityStatusMessage create(AgentPtr agent) throws MasException {
            return (GetRunningAuthorityStatusMessage)createInt(agent);
        }


    }
}

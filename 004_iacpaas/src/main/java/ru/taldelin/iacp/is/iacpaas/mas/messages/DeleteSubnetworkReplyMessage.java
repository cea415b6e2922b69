/*
 * Builds the reply to a delete-subnetwork request. setData writes the concept under the "понятие"
 * link, taken either from the request or given directly. The Creator binds the message type
 * "Результат удаления подсети", and DeleteSubnetworkReplyIntMessage reads the reply.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Reply to a deletion request: the concept whose contents were deleted.
 */
public class DeleteSubnetworkReplyMessage extends Message {

    public DeleteSubnetworkReplyMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Copies only the concept from the request; the relation id and lookup parameters are not
     * carried into the reply.
     */
    public DeleteSubnetworkReplyMessage setData(DeleteSubnetworkMessage msg) throws StorageException {
        return setData(msg.getConcept());
    }

    /**
     * A null concept leaves the reply without a "понятие" link and removes one set before.
     */
    public DeleteSubnetworkReplyMessage setData(IConcept conc) throws StorageException {
        SubnetworkHelper.setLink(this, msgGen(), "понятие", conc);
        return this;
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Редакторы и просмотрщики"), "Результат удаления подсети");
        }

        public DeleteSubnetworkReplyMessage create() throws MasException {
            // Replies to the sender of the message being handled.
            return (DeleteSubnetworkReplyMessage)createInt(rc.getSender());
        }

        /**
         * Addresses an explicit agent, for replies not sent back to the sender of the handled
         * request.
         */
        public DeleteSubnetworkReplyMessage create(AgentPtr agent) throws MasException {
            return (DeleteSubnetworkReplyMessage)createInt(agent);
        }
    }
}

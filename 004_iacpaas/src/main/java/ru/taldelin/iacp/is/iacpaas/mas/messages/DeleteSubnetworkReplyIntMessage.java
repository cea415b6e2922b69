/*
 * Lets the editor read a deletion reply: getConcept returns the concept under the "понятие" link
 * that DeleteSubnetworkReplyMessage.setData wrote, read by path from the message root.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * The editor's view of a deletion reply.
 */
public class DeleteSubnetworkReplyIntMessage extends DeleteSubnetworkReplyMessage {

    public DeleteSubnetworkReplyIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IConcept getConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "понятие");
    }
}

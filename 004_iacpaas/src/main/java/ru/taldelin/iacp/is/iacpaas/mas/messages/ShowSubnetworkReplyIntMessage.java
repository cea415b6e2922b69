package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * The editor's view of a show reply: the concept shown and the interface element to show.
 */
public class ShowSubnetworkReplyIntMessage extends ShowSubnetworkReplyMessage {

    public ShowSubnetworkReplyIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IConcept getConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "понятие");
    }

    public IConcept getInterface() throws StorageException {
        return SubnetworkHelper.getInterface(this);
    }
}

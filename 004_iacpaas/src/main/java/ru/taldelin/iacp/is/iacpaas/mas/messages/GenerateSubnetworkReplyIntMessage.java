package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * The editor's view of a generation reply it reads; the getters are those of
 * GenerateSubnetworkReplyMessage.
 */
public class GenerateSubnetworkReplyIntMessage extends GenerateSubnetworkReplyMessage {

    public GenerateSubnetworkReplyIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

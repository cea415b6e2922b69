package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * The editor's view of a generation request it fills before sending; the setters are those of
 * GenerateSubnetworkMessage.
 */
public class GenerateSubnetworkIntMessage extends GenerateSubnetworkMessage {

    public GenerateSubnetworkIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Built from a message inforesource and the MAS facet, both passed as given to IweProcessMessage;
 * only its type sets it apart.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessRemoveOperationsMessage extends IweProcessMessage {
    public IweProcessRemoveOperationsMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

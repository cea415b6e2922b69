/*
 * Adds nothing to IweProcessMessage except its type; the constructor passes the message
 * inforesource and MAS facet to it as given.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessOpenContextMessage extends IweProcessMessage {
    public IweProcessOpenContextMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

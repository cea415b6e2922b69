/*
 * Adds nothing to IweProcessMessage: the constructor hands the message inforesource and MAS facet
 * straight to it, so the class differs only in type.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessBackToStateMessage extends IweProcessMessage {
    public IweProcessBackToStateMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

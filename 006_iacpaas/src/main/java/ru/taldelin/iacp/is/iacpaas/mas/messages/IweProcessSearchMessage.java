/*
 * Passes the message inforesource and MAS facet straight to IweProcessMessage; nothing but its
 * class distinguishes it.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessSearchMessage extends IweProcessMessage {
    public IweProcessSearchMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

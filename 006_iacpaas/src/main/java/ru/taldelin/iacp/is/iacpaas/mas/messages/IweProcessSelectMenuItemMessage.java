/*
 * A bare IweProcessMessage subtype whose constructor only forwards the message inforesource and
 * MAS facet to the superclass.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessSelectMenuItemMessage extends IweProcessMessage {
    public IweProcessSelectMenuItemMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Forwards the message inforesource and MAS facet to IweProcessMessage unchanged; the subclass
 * carries no fields or overrides.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessShowAsStructureMessage extends IweProcessMessage {
    public IweProcessShowAsStructureMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Adds nothing to IweProcessMessage beyond its type; the message inforesource and MAS facet are
 * passed to the superclass constructor as given.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessExcludeFromFundMessage extends IweProcessMessage {
    public IweProcessExcludeFromFundMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

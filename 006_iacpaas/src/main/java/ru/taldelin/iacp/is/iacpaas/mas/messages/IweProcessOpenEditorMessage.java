/*
 * Built from a message inforesource and the MAS facet, which go straight to IweProcessMessage; the
 * class differs from it only in type.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessOpenEditorMessage extends IweProcessMessage {
    public IweProcessOpenEditorMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

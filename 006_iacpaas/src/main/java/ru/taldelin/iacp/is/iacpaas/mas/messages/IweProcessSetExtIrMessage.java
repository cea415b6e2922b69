/*
 * Adds nothing to IweProcessMessage; the constructor forwards both arguments, so only the class
 * type differs.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessSetExtIrMessage extends IweProcessMessage {
    public IweProcessSetExtIrMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

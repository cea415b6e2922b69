/*
 * Its only member is a constructor that passes the message inforesource and MAS facet to the
 * superclass.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessSwitchChildrenGroupMessage extends IweProcessMessage {
    public IweProcessSwitchChildrenGroupMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Adds nothing to IweProcessMessage but its own class; the constructor forwards the message
 * inforesource and MAS facet.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessSwitchAutoGenerateMessage extends IweProcessMessage {
    public IweProcessSwitchAutoGenerateMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Adds nothing to IweProcessMessage beyond its type; the constructor gives the message
 * inforesource and MAS facet to the superclass exactly as received.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessSaveAfterOriginalConceptSelectionMessage extends IweProcessMessage {
    public IweProcessSaveAfterOriginalConceptSelectionMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Only the type sets this message apart: the message inforesource and MAS facet go unchanged to
 * the IweProcessMessage constructor.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessDownloadOperationsMessage extends IweProcessMessage {
    public IweProcessDownloadOperationsMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

/*
 * Its constructor only calls the IweProcessMessage constructor; the class type is what tells this
 * message apart.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessStartDownloadBlobMessage extends IweProcessMessage {
    public IweProcessStartDownloadBlobMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

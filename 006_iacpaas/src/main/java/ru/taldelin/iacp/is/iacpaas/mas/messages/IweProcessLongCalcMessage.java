/*
 * A message whose type alone tells it apart; the message inforesource and MAS facet go straight to
 * IweProcessMessage.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class IweProcessLongCalcMessage extends IweProcessMessage {
    public IweProcessLongCalcMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }
}

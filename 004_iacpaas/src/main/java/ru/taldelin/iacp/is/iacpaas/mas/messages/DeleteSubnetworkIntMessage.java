/*
 * Fills a delete-subnetwork request on the sending side. setData stores the concept as a "понятие"
 * link and the relation id as an integer "отношение"; setLookupTableParameters adds the "параметры
 * обращения" link. Each setter goes through SubnetworkHelper, which first removes any earlier
 * value of the same role, and returns this so calls chain.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Writable variant the editor fills before sending a deletion request.
 */
public class DeleteSubnetworkIntMessage extends DeleteSubnetworkMessage {

    public DeleteSubnetworkIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * A null concept only removes the old link without adding one, while the relation id is
     * written on every call.
     */
    public DeleteSubnetworkIntMessage setData(IConcept conc, long relId) throws StorageException {
        IConceptGenerator msgGen = msgGen();
        SubnetworkHelper.setLink(this, msgGen, "понятие", conc);
        SubnetworkHelper.setLong(this, msgGen, "отношение", relId);
        return this;
    }

    public DeleteSubnetworkIntMessage setLookupTableParameters(IConcept params) throws StorageException {
        SubnetworkHelper.setLink(this, msgGen(), "параметры обращения", params);
        return this;
    }
}

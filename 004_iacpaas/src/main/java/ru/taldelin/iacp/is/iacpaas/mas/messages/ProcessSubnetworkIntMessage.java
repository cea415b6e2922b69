/*
 * Fills a process-subnetwork request before it is sent. It holds the concept and the id of the
 * relation it is reached through, UI parameters and files copied from a UiParamsMessage, the
 * lookup parameters link, the interface structure and the language. Every setter writes through
 * msgGen() and returns this for chaining. ProcessSubnetworkMessage reads the same roles back.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.Locale;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Writable variant the editor fills before sending a processing request.
 */
public class ProcessSubnetworkIntMessage extends ProcessSubnetworkMessage {

    public ProcessSubnetworkIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * ProcessSubnetworkMessage.getRelation later looks this id up among the concept's incoming
     * relations, so relId must be one of those or the lookup throws StorageException.
     */
    public ProcessSubnetworkIntMessage setData(IConcept conc, long relId) throws StorageException {
        IConceptGenerator msgGen = msgGen();
        SubnetworkHelper.setLink(this, msgGen, "понятие", conc);
        SubnetworkHelper.setLong(this, msgGen, "отношение", relId);
        return this;
    }

    public ProcessSubnetworkIntMessage setParams(UiParamsMessage msg) throws MasException, StorageException {
        UiParamsHelper.setParams(msgGen(), msg);
        return this;
    }

    public ProcessSubnetworkIntMessage setFiles(UiParamsMessage msg) throws StorageException {
        UiParamsHelper.setFiles(msgGen(), msg);
        return this;
    }

    public ProcessSubnetworkIntMessage setLookupTableParameters(IConcept params) throws StorageException {
        SubnetworkHelper.setLink(this, msgGen(), "параметры обращения", params);
        return this;
    }

    public ProcessSubnetworkIntMessage setUIAbstractModel(IInforesource irUI) throws StorageException {
        UiParamsHelper.setUIAbstractModel(msgGen(), irUI);
        return this;
    }

    /**
     * Stored as a "Language/<ISO3 code>" path; getLanguage on the receiving side reads the first
     * child under "Language".
     */
    public ProcessSubnetworkIntMessage setLanguage(Locale lang) throws StorageException {
        SubnetworkHelper.setLanguage(msgGen(), lang);
        return this;
    }
}

/*
 * Writes and reads the JSON interface description of a show-window UI message. setInterface
 * replaces any "интерфейс" node with a fresh one holding the JSON text as a "json" value.
 * getInterfaceRel returns that node's single outgoing relation, so the two rely on the node having
 * exactly one child.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class UiShowWindowIntMessage extends UiShowWindowMessage {
    public UiShowWindowIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    @Override
    public IInforesource getUIAbstractModel() throws StorageException {
        IRelation[] uiBufferRels;
        // Takes the end of the first "Структура интерфейса" relation of the root; with none, it
        // throws.
        if ((uiBufferRels = messageInforesource.getRoot(this)
                .getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0) {
            return uiBufferRels[0].getEnd().getInforesource();
        }
        throw new StorageException("Не установлен uiBuffer");
    }

    public void setInterface(Json iface) throws StorageException {
        assert iface != null;

        IConceptGenerator msgGen = msgGen();
        IConcept ifaceHead = msgGen.getDirectSuccessor("интерфейс", this);
        // Deleting the old node first leaves one interface node, so repeated calls replace it
        // instead of adding another; the assert expects the node to hold only its json relation.
        if (ifaceHead != null) {
            assert ifaceHead.getOutcomingRelationsAmount(this) == 1;
            ifaceHead.delete(this);
        }
        msgGen.generateCopy("интерфейс")
            .generateWithValue("json", iface.toString());
    }

    public IRelation getInterfaceRel() throws StorageException {
        IConcept iFace = messageInforesource.getRoot(this)
                .getDirectSuccessor("интерфейс", this);
        if (iFace != null) {
            IRelation[] outRels = iFace.getOutcomingRelations(this);
            // Zero or several outgoing relations both give null.
            return outRels.length == 1 ? outRels[0] : null;
        }
        return null;
    }
}

/*
 * Reads the interface-structure link, the result inforesource and the format string of a message
 * that returns an inforesource to the interface.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class UiReturnInforesourceIntMessage extends UiReturnInforesourceMessage {

    public UiReturnInforesourceIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }


    public IInforesource getUIAbstractModel() throws StorageException {

        IRelation[] uiBufferRels;
        // Only the first outgoing relation is used. When none exists, a StorageException is thrown
        // instead of returning null.
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
        {
            return uiBufferRels[0].getEnd().getInforesource();
        }
        else
            throw new StorageException("Не установлен инфоресурс, представляющий абстрактную модель интерфейса");
    }


    public IInforesource getResult() throws StorageException{
        IConcept result;
        // Returns null when no linked result is present; otherwise returns the inforesource of the
        // linked concept.
        if ((result = messageInforesource.getSingleLinkedSuccessorByPath("результат", this)) != null) {
            return result.getInforesource();
        } else
            return null;
    }


    public String getFormat() throws StorageException{

        IConcept format = messageInforesource.getRoot(this).getDirectSuccessor("формат", this);
        if (format != null) {

            IRelation[] outRels = format.getOutcomingRelations(this);
            // The format is returned only when there is exactly one outgoing relation; zero or
            // several give null.
            if (outRels.length == 1)
                return (String) (outRels[0].getEnd().getValue());

        }

        return null;
    }
}

/*
 * Reads the interface-structure link and the JSON result text that UiReturnJsonMessage writes.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class UiReturnJsonIntMessage extends UiReturnJsonMessage {

    public UiReturnJsonIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }


    public IInforesource getUIAbstractModel() throws StorageException {

        IRelation[] uiBufferRels;
        // Uses the first outgoing relation and throws a StorageException when none exists.
        if ( (uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            return uiBufferRels[0].getEnd().getInforesource();
        else
            throw new StorageException("Не установлен инфоресурс, представляющий абстрактную модель интерфейса");
    }


    public String getResult() throws StorageException{
        // Returns null when no result is present; otherwise returns the text that setResult stored
        // through Json.toString.
        if (messageInforesource.getSuccessorByMeta("результат", this) == null)
            return null;
        return (String)messageInforesource.getSuccessorByMeta("результат", this).getValue();
    }



}

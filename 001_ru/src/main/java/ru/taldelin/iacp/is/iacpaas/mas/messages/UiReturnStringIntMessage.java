/*
 * Reads back a string-returning UI message held in messageInforesource. getUIAbstractModel follows
 * the root's interface-structure relation to the model inforesource, and getResult fetches the
 * stored string.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class UiReturnStringIntMessage extends UiReturnStringMessage {
    public UiReturnStringIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IInforesource getUIAbstractModel() throws StorageException {
        IRelation[] uiBufferRels;
        // Only the first relation with meta "Структура интерфейса" is used; with none, the method
        // throws rather than returning null.
        if ((uiBufferRels = messageInforesource.getRoot(this)
                .getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0) {
            return uiBufferRels[0].getEnd().getInforesource();
        }
        throw new StorageException("Не установлен инфоресурс, представляющий абстрактную модель интерфейса");
    }

    public String getResult() throws StorageException {
        IConcept res = messageInforesource.getSuccessorByMeta("результат", this);
        if (res != null) {
            return (String) res.getValue();
        }
        // An absent result yields an empty string, not null.
        return "";
    }
}

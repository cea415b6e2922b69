/*
 * Message asking the UI agent to show a string in the window instead of an interface. Its Creator
 * builds the message for an agent and links the interface model that getUIAbstractModel later
 * returns. setResult stores the string.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Сообщение агенту Вид: вернуть в окно строку вместо интерфейса.
 */
public class UiReturnStringMessage extends Message {

    public UiReturnStringMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    private void setUIAbstractModel(IInforesource irUI) throws StorageException {
        assert(irUI != null);
        IRelation[] uiBufferRels;
        // Removes the first earlier "Структура интерфейса" link from the root before linking irUI,
        // so calling again swaps the model.
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            uiBufferRels[0].delete(this);
        msgGen().generateLink("Структура интерфейса", irUI);
    }

    public IInforesource getUIAbstractModel() throws StorageException {
        IRelation[] uiBufferRels;
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            return uiBufferRels[0].getEnd().getInforesource();
        // Thrown when the root has no model link.
        throw new StorageException("Не установлен инфоресурс, представляющий абстрактную модель интерфейса");
    }

    /**
     * Перезаписывает ранее заданный результат.
     */
    public void setResult(String res) throws StorageException {
        IConceptGenerator msgG = msgGen();
        // An existing "результат" node is edited in place so the message keeps a single result,
        // and only the first call creates it.
        IConceptGenerator result = (IConceptGenerator)msgG.getDirectSuccessorByMeta("результат", this);
        if (result != null)
            result.getEditor(this).setValue(res);
        else
            msgG.generateWithValue("результат", res);
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Интерфейс"), "Вернуть строку в окно");
        }

        public UiReturnStringMessage create(AgentPtr agent, IInforesource irUI) throws MasException, StorageException {
            UiReturnStringMessage uiRSM = (UiReturnStringMessage)createInt(agent);
            // The model link is written before the message is returned, so getUIAbstractModel
            // works on any message this method gives back.
            uiRSM.setUIAbstractModel(irUI);
            return uiRSM;
        }
    }
}

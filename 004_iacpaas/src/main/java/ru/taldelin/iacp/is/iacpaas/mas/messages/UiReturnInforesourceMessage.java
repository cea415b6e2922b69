/*
 * Message asking the UI agent to return an inforesource into the window, either as ТПИР or as
 * JSON. Its Creator makes the message for a given agent and links the interface model at once, so
 * getUIAbstractModel finds it afterwards. setResult then records which inforesource to return and
 * in which format.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Сообщение агенту Вид: вернуть в окно инфоресурс, выгруженный в ТПИР или в JSON.
 */
public class UiReturnInforesourceMessage extends Message {

    public UiReturnInforesourceMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    private void setUIAbstractModel(IInforesource irUI) throws StorageException {
        assert(irUI != null);
        IRelation[] uiBufferRels;
        // Only the first existing "Структура интерфейса" relation from the root is removed before
        // the new link is made, so a later call replaces the linked model.
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            uiBufferRels[0].delete(this);
        msgGen().generateLink("Структура интерфейса", irUI);
    }

    public IInforesource getUIAbstractModel() throws StorageException {
        IRelation[] uiBufferRels;
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            return uiBufferRels[0].getEnd().getInforesource();
        // When no relation exists the call throws instead of returning null.
        throw new StorageException("Не установлен инфоресурс, представляющий абстрактную модель интерфейса");
    }

    /**
     * Заменяет ранее заданный результат: ссылку на инфоресурс и формат выгрузки
     * ("json_" + формат JSON, если isJSON, иначе "tpir").
     */
    public void setResult(IInforesource ir, boolean isJSON, JSONFormat jsonFormat) throws StorageException {
        IConceptGenerator msgG = msgGen();
        // Both the "результат" and "формат" subtrees are deleted and regenerated, so each call
        // replaces the previous choice instead of adding a second one. With isJSON true the format
        // value is "json_" followed by jsonFormat's string form; otherwise it is "tpir" and
        // jsonFormat is ignored.
        IConcept res = msgG.getDirectSuccessor("результат", this);
        if (res != null)
            res.delete(this);
        msgG.generateCopy("результат").generateLink("инфоресурс", ir);
        IConcept format = msgG.getDirectSuccessor("формат", this);
        if (format != null)
            format.delete(this);
        msgG.generateCopy("формат").generateWithValue("значение", isJSON ? "json_" + jsonFormat : "tpir");
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            // Binds the creator to the message type "Вернуть инфоресурс в окно" in the section
            // joined from "Платформа IACPaaS" and "Интерфейс".
            super(rc, Pathes.join("Платформа IACPaaS", "Интерфейс"), "Вернуть инфоресурс в окно");
        }

        public UiReturnInforesourceMessage create(AgentPtr agent, IInforesource irUI) throws MasException, StorageException {
            // The cast expects createInt to produce a UiReturnInforesourceMessage for this
            // creator's message type.
            UiReturnInforesourceMessage uiRIM = (UiReturnInforesourceMessage)createInt(agent);
            uiRIM.setUIAbstractModel(irUI);
            return uiRIM;
        }
    }
}

/*
 * Message asking the UI agent to open a window described by an interface element. Creator makes it
 * for an agent and links the interface model. setInterface then names the element to show, under
 * an "интерфейс" node with an "IfEl" link.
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
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Сообщение агенту Вид: отобразить окно, заданное интерфейсным элементом из ui-буфера.
 */
public class UiShowWindowMessage extends Message {

    public UiShowWindowMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    private void setUIAbstractModel(IInforesource irUI) throws StorageException {
        assert(irUI != null);
        IRelation[] uiBufferRels;
        // The first existing "Структура интерфейса" relation is deleted before the new link, so a
        // second call replaces the model.
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            uiBufferRels[0].delete(this);
        msgGen().generateLink("Структура интерфейса", irUI);
    }

    public IInforesource getUIAbstractModel() throws StorageException {
        IRelation[] uiBufferRels;
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            return uiBufferRels[0].getEnd().getInforesource();
        // No link under the root means no model was set, and the caller gets an exception rather
        // than null.
        throw new StorageException("Не установлен инфоресурс, представляющий абстрактную модель интерфейса");
    }

    /**
     * Заменяет ранее заданный интерфейс: под "интерфейс" остаётся одна ссылка на элемент IfEl.
     */
    public void setInterface(IConcept iface) throws StorageException {
        assert iface != null;
        IConceptGenerator msgGen = msgGen();
        // The whole "интерфейс" subtree, link included, is deleted and rebuilt, so only the latest
        // iface is referenced.
        IConcept ifaceHead = msgGen.getDirectSuccessor("интерфейс", this);
        if (ifaceHead != null)
            ifaceHead.delete(this);
        msgGen.generateCopy("интерфейс").generateLink("IfEl", iface);
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            // Registers this creator for the "Отобразить окно" message type in the "Платформа
            // IACPaaS" / "Интерфейс" section.
            super(rc, Pathes.join("Платформа IACPaaS", "Интерфейс"), "Отобразить окно");
        }

        public UiShowWindowMessage create(AgentPtr agent, IInforesource irUI) throws MasException, StorageException {
            UiShowWindowMessage uiSWM = (UiShowWindowMessage)createInt(agent);
            // The model link is set before returning, so callers can read it straight away.
            uiSWM.setUIAbstractModel(irUI);
            return uiSWM;
        }
    }
}

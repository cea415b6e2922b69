/*
 * A message for the platform's interface section that links a UI inforesource and carries a JSON
 * result as text. Creator.create builds the message for an agent through createInt, then attaches
 * the UI inforesource under the "Структура интерфейса" link. setResult writes the JSON's string
 * form into the "результат" child, creating that child when it is absent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import mjson.Json;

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

public class UiReturnJsonMessage extends Message {
    public UiReturnJsonMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }


    private void setUIAbstractModel(IInforesource irUI) throws StorageException {
        assert irUI != null;
        IRelation[] uiBufferRels;
        // Deletes the first existing link with this meta before generating the new one, so a
        // second call replaces the earlier link instead of adding another.
        if ((uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0) {
            uiBufferRels[0].delete(this);
        }
        msgGen().generateLink("Структура интерфейса", irUI);
    }


    public void setResult(Json res) throws StorageException {
        IConceptGenerator msgG = msgGen();
        // The lookup yields null when no result child exists yet; then a new valued concept is
        // generated, otherwise the existing value is overwritten.
        IConceptGenerator result = (IConceptGenerator) msgG.getDirectSuccessorByMeta("результат", this);
        if (result != null)
            result.getEditor(this).setValue(res.toString());
        else
            msgG.generateWithValue("результат", res.toString());
    }


    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Интерфейс"), "Вернуть json в окно");
        }

        public UiReturnJsonMessage create(AgentPtr agent, IInforesource irUI) throws MasException, StorageException {

            // The interface link is set before the message is handed back, so callers receive it
            // already pointing at irUI.
            UiReturnJsonMessage uiRJM = (UiReturnJsonMessage) createInt(agent);
            uiRJM.setUIAbstractModel(irUI);
            return uiRJM;
        }
    }

}

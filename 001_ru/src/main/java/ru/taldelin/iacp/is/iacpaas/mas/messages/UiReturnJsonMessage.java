/*
 * Builds a message that returns JSON to a window. Creator binds the message type found at
 * "Платформа IACPaaS/Интерфейс"; create makes an instance and links it to the interface-structure
 * inforesource. setResult stores a Json value as its text form, which
 * UiReturnJsonIntMessage.getResult reads back.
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



    /**
     * Deletes the first existing link before adding a new one, so calling it again does not add a
     * second link.
     */
    private void setUIAbstractModel(IInforesource irUI) throws StorageException {

        // The check runs only when JVM assertions are enabled.
        assert(irUI != null);

        IRelation[] uiBufferRels;
        if ( (uiBufferRels = messageInforesource.getRoot(this).getOutcomingRelationsByMeta("Структура интерфейса", this)).length > 0)
            uiBufferRels[0].delete(this);

        msgGen().generateLink("Структура интерфейса", irUI);
    }



    public void setResult(Json res) throws StorageException {

        IConceptGenerator msgG = msgGen();
        IConceptGenerator result = (IConceptGenerator)msgG.getDirectSuccessorByMeta("результат", this);
        // An existing result is edited in place and a missing one is created, which keeps a single
        // "результат" node across repeated calls.
        if (result != null)
            result.getEditor(this).setValue(res.toString());
        else
            msgG.generateWithValue("результат", res.toString());
    }


    public final static class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Интерфейс"), "Вернуть json в окно");
        }

        public UiReturnJsonMessage create(AgentPtr agent, IInforesource irUI) throws MasException, StorageException {

            // createInt returns a Message, and the cast depends on this creator producing a
            // UiReturnJsonMessage; the model link is set before the message is handed back.
            UiReturnJsonMessage uiRJM = (UiReturnJsonMessage)createInt(agent);
            uiRJM.setUIAbstractModel(irUI);
            return uiRJM;
        }
    }
}

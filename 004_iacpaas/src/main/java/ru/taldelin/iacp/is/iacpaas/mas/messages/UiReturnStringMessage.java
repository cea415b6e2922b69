package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class UiReturnStringMessage extends Message {
    public UiReturnStringMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public void setResult(String res) throws StorageException {
        IConceptGenerator msgG = msgGen();
        // An existing result is edited in place, otherwise a new one is created. Either way there
        // is only one "результат" node.
        IConceptGenerator result = (IConceptGenerator)msgG.nextByMeta("результат");
        if (result != null)
            result.getEditor(this).setValue(res);
        else
            msgG.generateWithValue("результат", res);
    }

    public String getResult() throws StorageException {
        // Throws if no result was ever set, because gotoByMeta finds nothing to read.
        return (String)messageInforesource.gotoByMeta("результат").getValue();
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            // Binds this creator to the "Вернуть строку в окно" message type in the interface
            // section.
            super(
                    rc,
                    Pathes.join("Платформа IACPaaS", "Интерфейс"),
                    "Вернуть строку в окно"
            );
        }

        public UiReturnStringMessage create(AgentPtr agent) throws MasException {
            return (UiReturnStringMessage)createInt(agent);
        }
    }
}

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

public class UiReturnInforesourceMessage extends Message {
    public UiReturnInforesourceMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Replaces any earlier result, so the message holds a single result link.
     */
    public void setResult(IInforesource ir) throws StorageException {
        IConceptGenerator res = (IConceptGenerator)msgGen().next("результат");
        if (res != null)
            res.delete(this);
        msgGen().generateULink("результат", ir);
    }

    public IInforesource getResult() throws StorageException {
        // The result is read from the "Язык ИРУО" node under "результат".
        return messageInforesource.gotoByMeta("результат / Язык ИРУО").getInforesource();
    }

    public static final class Creator extends Message.Creator {
        /**
         * Binds this creator to the "Вернуть инфоресурс в окно" message type in the platform's
         * interface section.
         */
        public Creator(ResultCreator rc) throws MasException {
            super(
                    rc,
                    Pathes.join("Платформа IACPaaS", "Интерфейс"),
                    "Вернуть инфоресурс в окно"
            );
        }

        public UiReturnInforesourceMessage create(AgentPtr agent) throws MasException {
            return (UiReturnInforesourceMessage)createInt(agent);
        }
    }
}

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
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class UiShowWindowMessage extends Message {
    public UiShowWindowMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public void setInterface(IConcept iface) throws StorageException {
        // Assertions run only when the JVM is started with -ea.
        assert iface != null;
        IConcept ifaceHead = msgGen().next("интерфейс");
        if (ifaceHead != null) {
            IRelation[] linkToIface = ifaceHead.getOutcomingRelations();
            // The old head must carry exactly the one link that generateULink made, and it is
            // deleted together with its head.
            assert linkToIface.length == 1;
            ifaceHead.delete(this);
        }
        // After this the message always has a single "интерфейс" head.
        msgGen().generateULink("интерфейс", iface);
    }

    public IConcept getInterface() throws StorageException {
        // Takes the first outgoing relation, relying on setInterface leaving exactly one.
        return messageInforesource.gotoByMeta("интерфейс").getOutcomingRelations()[0].getEnd();
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(
                    rc,
                    Pathes.join("Платформа IACPaaS", "Интерфейс"),
                    "Отобразить окно"
            );
        }

        public UiShowWindowMessage create(AgentPtr agent) throws MasException {
            return (UiShowWindowMessage)createInt(agent);
        }
    }
}

/*
 * Builds the reply to a process-subnetwork request. Every setData variant funnels into
 * setDataWithInterface(IConcept, IConcept), which writes the "понятие" link and, when given, the
 * "IfEl" interface link. The Creator binds the message type "Результат обработки подсети" and can
 * address the reply to the sender of the handled request. ProcessSubnetworkReplyIntMessage reads
 * both values back.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Reply to a processing request: the processed concept, and either an interface element to show
 * (the processing goes on) or none (the processing is done).
 */
public class ProcessSubnetworkReplyMessage extends Message {

    public ProcessSubnetworkReplyMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public ProcessSubnetworkReplyMessage setData(ProcessSubnetworkMessage msg) throws StorageException {
        return setData(msg.getConcept());
    }

    public ProcessSubnetworkReplyMessage setData(IConcept conc) throws StorageException {
        // Passes no interface, which the reply contract reads as processing done.
        return setDataWithInterface(conc, null);
    }

    public ProcessSubnetworkReplyMessage setDataWithInterface(ProcessSubnetworkMessage msg, IConcept iface) throws StorageException {
        return setDataWithInterface(msg.getConcept(), iface);
    }

    public ProcessSubnetworkReplyMessage setDataWithInterface(IConcept conc, IConcept iface) throws StorageException {
        IConceptGenerator msgGen = msgGen();
        SubnetworkHelper.setLink(this, msgGen, "понятие", conc);
        // Skipped for a null iface, so an "IfEl" written by an earlier call on this message stays.
        // setInterface itself deletes the old element's outgoing relation before linking the new
        // one.
        if (iface != null)
            SubnetworkHelper.setInterface(this, msgGen, iface);
        return this;
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Редакторы и просмотрщики"), "Результат обработки подсети");
        }

        public ProcessSubnetworkReplyMessage create() throws MasException {
            // Replies to the sender of the message being handled.
            return (ProcessSubnetworkReplyMessage)createInt(rc.getSender());
        }

        /**
         * For replies addressed to an explicit agent rather than the sender.
         */
        public ProcessSubnetworkReplyMessage create(AgentPtr agent) throws MasException {
            return (ProcessSubnetworkReplyMessage)createInt(agent);
        }
    }
}

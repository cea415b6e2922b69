/*
 * Reply to a subnetwork display request. setDataWithInterface rewrites the reply's "понятие" link
 * and, when given, its "IfEl" interface link, then returns this for chaining. The nested Creator
 * addresses the reply either to the sender known to the ResultCreator or to an explicit agent.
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

public class ShowSubnetworkReplyMessage extends Message {

    public ShowSubnetworkReplyMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public ShowSubnetworkReplyMessage setDataWithInterface(ShowSubnetworkMessage msg, IConcept iface) throws StorageException {
        return setDataWithInterface(msg.getConcept(), iface);
    }

    public ShowSubnetworkReplyMessage setDataWithInterface(IConcept conc, IConcept iface) throws StorageException {
        // The generator writes into this message's own inforesource.
        IConceptGenerator msgGen = msgGen();

        /* set concept */
        IConcept tmpConc = msgGen.getDirectSuccessor("понятие", this);
        // The old "понятие" successor is deleted before the new link is generated, so repeated
        // calls leave a single concept link rather than adding another.
        if(tmpConc != null)
            tmpConc.delete(this);

        // Creates the link as a unique link (generateULink), whereas the interface element below
        // uses generateLink.
        msgGen.generateULink("понятие", conc);

        /* set iface */
        if(iface != null) {
            // For "IfEl" only the outgoing relation to the existing element is deleted, which
            // drops the link but keeps the target concept. A null iface leaves any earlier link in
            // place.
            tmpConc = msgGen.getDirectSuccessorByMeta("IfEl", this);
            if(tmpConc != null)
                msgGen.getOutcomingRelation(tmpConc, this).delete(this);

            msgGen.generateLink("IfEl", iface);
        }

        return this;
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join(
                    "Платформа IACPaaS", "Редакторы и просмотрщики"),
                    "Результат отображения подсети");
        }

        public ShowSubnetworkReplyMessage create() throws MasException {
            // With no argument the reply goes to rc.getSender(), the agent that sent the request
            // being answered.
            return (ShowSubnetworkReplyMessage)createInt(rc.getSender());
        }

        public ShowSubnetworkReplyMessage create(AgentPtr agent) throws MasException {
            return (ShowSubnetworkReplyMessage)createInt(agent);
        }

    }

}

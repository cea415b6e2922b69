/*
 * Reads a delete-subnetwork request on the receiving side and builds new ones through its Creator,
 * which binds the message type "Удалить подсеть" in the editors folder and casts what createInt
 * returns. getConcept reads the "понятие" link and getLookupTableParameters reads the parameters
 * link. getRelation resolves the stored relation id against that concept's outgoing relations. The
 * values are written by DeleteSubnetworkIntMessage.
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
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Request to delete a subnetwork: the concept and the id of its outgoing relation to delete,
 * with the lookup table parameters.
 */
public class DeleteSubnetworkMessage extends Message {

    public DeleteSubnetworkMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Редакторы и просмотрщики"), "Удалить подсеть");
        }

        /**
         * The three overloads differ only in how the receiving agent is named; each cast assumes
         * createInt built a DeleteSubnetworkMessage.
         */
        public DeleteSubnetworkMessage create(AgentPtr agent) throws MasException {
            return (DeleteSubnetworkMessage)createInt(agent);
        }

        public DeleteSubnetworkMessage create(String agentName) throws MasException {
            return (DeleteSubnetworkMessage)createInt(agentName);
        }

        public DeleteSubnetworkMessage create(Long agentIrCode) throws MasException {
            return (DeleteSubnetworkMessage)createInt(agentIrCode);
        }
    }

    public IConcept getConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "понятие");
    }

    /**
     * The outgoing relation of the concept with the stored id.
     */
    public IRelation getRelation(Object caller) throws StorageException {
        // Needs an id stored by setData, since getLong gives a null Long otherwise and the long
        // parameter cannot take it. Throws StorageException when none of the concept's outgoing
        // relations carries the id.
        return SubnetworkHelper.findRelation(getConcept(), SubnetworkHelper.getLong(this, "отношение"), false, caller);
    }

    public IConcept getLookupTableParameters() throws StorageException {
        return SubnetworkHelper.getLink(this, "параметры обращения");
    }
}

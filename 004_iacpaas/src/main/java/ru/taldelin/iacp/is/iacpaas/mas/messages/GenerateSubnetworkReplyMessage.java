/*
 * Wraps a stored message inforesource as the reply to a subnetwork-generation request, reading and
 * writing its fields through SubnetworkHelper under the meta names "понятие", "метапонятие",
 * "метаотношение", "сгенерированное понятие" and the interface link. Every setDataWith… variant
 * and the four-argument setData funnel into the five-argument setData. That method always writes
 * the concept, meta-concept and meta-relation id, and adds the generated concept or the interface
 * only when one is given. getMetaRelation resolves the stored id against the outgoing relations of
 * the stored meta-concept, so both must be set before it is called. The nested Creator builds new
 * instances of this message type.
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

public class GenerateSubnetworkReplyMessage extends Message {

    public GenerateSubnetworkReplyMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IConcept getConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "понятие");
    }
    public IConcept getMetaConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "метапонятие");
    }
    public Long getMetaRelationId() throws StorageException {
        // null when no "метаотношение" is stored.
        return SubnetworkHelper.getLong(this, "метаотношение");
    }
    /**
     * Scans the meta-concept's outgoing relations, as seen by caller, and returns the first one
     * for which is(metaRelId) holds. If none matches, it throws a StorageException naming the
     * meta-concept instead of returning null.
     */
    public IRelation getMetaRelation(Object caller) throws StorageException {
        long metaRelId = getMetaRelationId();
        for (IRelation rel : getMetaConcept().getOutcomingRelations(caller)) {
            if (rel.is(metaRelId)) return rel;
        }
        throw new StorageException("Не найдено требуемое метаотношение, исходящее из метапонятия " + getMetaConcept());
    }
    public IConcept getGeneratedConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "сгенерированное понятие");
    }
    public IConcept getInterface() throws StorageException {
        return SubnetworkHelper.getInterface(this);
    }

    /**
     * The concept, meta-concept and meta-relation are taken from the request, so the reply points
     * at the same generation.
     */
    public GenerateSubnetworkReplyMessage setDataWithInterface(GenerateSubnetworkMessage msg, IConcept iface) throws StorageException {
        return setData(msg.getConcept(), msg.getMetaConcept(), msg.getMetaRelationId(), null, iface);
    }

    /**
     * Works like setDataWithInterface(msg, iface), but records the concept produced by the
     * generation and leaves the interface unset.
     */
    public GenerateSubnetworkReplyMessage setDataWithGeneratedConcept(GenerateSubnetworkMessage msg, IConcept genConc) throws StorageException {
        return setData(msg.getConcept(), msg.getMetaConcept(), msg.getMetaRelationId(), genConc, null);
    }

    public GenerateSubnetworkReplyMessage setDataWithInterface(IConcept conc, IConcept metaConc, long metaRelId, IConcept iface) throws StorageException {
        return setData(conc, metaConc, metaRelId, null, iface);
    }

    public GenerateSubnetworkReplyMessage setDataWithGeneratedConcept(IConcept conc, IConcept metaConc, long metaRelId, IConcept genConc) throws StorageException {
        return setData(conc, metaConc, metaRelId, genConc, null);
    }

    public GenerateSubnetworkReplyMessage setData(IConcept conc, IConcept metaConc, long metaRelId, IConcept genConc) throws StorageException {
        return setData(conc, metaConc, metaRelId, genConc, null);
    }
    /**
     * Obtains the message generator once and hands that same generator to each SubnetworkHelper
     * write. A null genConc or iface skips that field, so a reply built through a four-argument
     * overload carries only one of the two. Returns this so calls can be chained after create().
     */
    public GenerateSubnetworkReplyMessage setData(IConcept conc, IConcept metaConc, long metaRelId, IConcept genConc, IConcept iface) throws StorageException {
        IConceptGenerator msgGen = msgGen();

        SubnetworkHelper.setLink(this, msgGen, "понятие", conc);
        SubnetworkHelper.setLink(this, msgGen, "метапонятие", metaConc);
        SubnetworkHelper.setLong(this, msgGen, "метаотношение", metaRelId);

        if (genConc != null) {
            SubnetworkHelper.setLink(this, msgGen, "сгенерированное понятие", genConc);
        }

        if (iface != null) {
            SubnetworkHelper.setInterface(this, msgGen, iface);
        }
        return this;
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            // Binds the creator to the message type "Результат формирования подсети" in the folder
            // path joined from "Платформа IACPaaS" and "Ядро платформы".
            super(rc, Pathes.join("Платформа IACPaaS", "Ядро платформы"), "Результат формирования подсети");
        }

        /**
         * The no-argument form addresses the reply to the agent returned by rc.getSender().
         */
        public GenerateSubnetworkReplyMessage create() throws MasException {
            return (GenerateSubnetworkReplyMessage)createInt(rc.getSender());
        }

        public GenerateSubnetworkReplyMessage create(AgentPtr agent) throws MasException {
            return (GenerateSubnetworkReplyMessage)createInt(agent);
        }

        public GenerateSubnetworkReplyMessage create(String agent) throws MasException {
            return (GenerateSubnetworkReplyMessage)createInt(agent);
        }
    }
}

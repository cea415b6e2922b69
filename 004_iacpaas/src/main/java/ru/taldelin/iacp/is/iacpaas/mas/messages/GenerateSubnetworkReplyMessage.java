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

    /**
     * Returns the concept the reply is about, read from the "понятие" link written by setData.
     */
    public IConcept getConcept() throws StorageException {
        return messageInforesource.goToULink("понятие");
    }
    public IConcept getMetaConcept() throws StorageException {
        return messageInforesource.goToULink("метапонятие");
    }
    private long getMetaRelationId() throws StorageException {
        // The stored value is cast to Long and unboxed, so a missing value throws
        // NullPointerException and a non-Long value throws ClassCastException.
        return (Long) messageInforesource.getAxiom().nextByMeta("метаотношение").getValue();
    }
    public IRelation getMetaRelation() throws StorageException {
        long metaRelId = getMetaRelationId();
        // Returns the first outgoing relation of the meta-concept that matches the stored id. If
        // none matches, a StorageException naming the meta-concept is thrown rather than null
        // returned.
        for (IRelation rel : getMetaConcept().getOutcomingRelations()) {
            if (rel.is(metaRelId)) return rel;
        }
        throw new StorageException("Не найдено требуемое метаотношение, исходящее из метапонятия " + getMetaConcept());
    }
    public IConcept getGeneratedConcept() throws StorageException {
        return messageInforesource.goToULink("сгенерированное понятие");
    }
    public IConcept getInterface() throws StorageException {
        return messageInforesource.getAxiom().nextByMeta("Элемент интерфейса");
    }

    public GenerateSubnetworkReplyMessage setData(IConcept conc, IConcept metaConc, long metaRelId, IConcept genConc) throws StorageException {
        // Passes a null interface, so any existing interface element is left untouched.
        return setData(conc, metaConc, metaRelId, genConc, null);
    }
    /**
     * Each slot is cleared before it is rewritten, so repeated calls replace earlier data. For the
     * interface slot, only the outgoing relation of the existing element is deleted, not the
     * element.
     */
    public GenerateSubnetworkReplyMessage setData(IConcept conc, IConcept metaConc, long metaRelId, IConcept genConc, IConcept iface) throws StorageException {
        IConceptGenerator msgGen = msgGen();

        IConcept tmpConc = msgGen.next("понятие");
        if (tmpConc != null) tmpConc.delete(this);
        msgGen.generateULink("понятие", conc);

        tmpConc = msgGen.next("метапонятие");
        if (tmpConc != null) tmpConc.delete(this);
        msgGen.generateULink("метапонятие", metaConc);

        tmpConc = msgGen.nextByMeta("метаотношение");
        if (tmpConc != null) tmpConc.delete(this);
        msgGen.generateWithValue("метаотношение", metaRelId);

        // A null generated concept keeps whatever was stored before.
        if (genConc != null) {
            tmpConc = msgGen.next("сгенерированное понятие");
            if (tmpConc != null) tmpConc.delete(this);
            msgGen.generateULink("сгенерированное понятие", genConc);
        }

        if (iface != null) {
            tmpConc = msgGen.nextByMeta("Элемент интерфейса");
            if (tmpConc != null) {
                msgGen.getOutRelation(tmpConc).delete(this);
            }
            msgGen.generateLink("Элемент интерфейса", iface);
        }
        return this;
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            // The creator binds this class to the message type "Результат формирования подсети"
            // under the platform core path.
            super(rc, Pathes.join("Платформа IACPaaS", "Ядро платформы"), "Результат формирования подсети");
        }

        @Override
        public GenerateSubnetworkReplyMessage create(AgentPtr agent) throws MasException {
            return (GenerateSubnetworkReplyMessage)createInt(agent);
        }

        @Override
        public GenerateSubnetworkReplyMessage create(String agent) throws MasException {
            return (GenerateSubnetworkReplyMessage)createInt(agent);
        }
    }
}

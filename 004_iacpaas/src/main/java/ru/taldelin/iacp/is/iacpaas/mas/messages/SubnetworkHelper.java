package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.Locale;

import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Static helpers shared by the subnetwork messages (Generate/Show/Process/Delete and their replies).
 * A concept is held as a "нестрогая ссылка": an intermediate concept named by its role ("понятие",
 * "метапонятие", "сгенерированное понятие", "параметры обращения") with one link to it; a relation
 * id as an integer value ("отношение", "метаотношение"); the interface as an "IfEl" link; the
 * language as "Language/<ISO3 code>", as in UiParamsMessage.
 */
class SubnetworkHelper {

    static void setLink(Message msg, IConceptGenerator msgGen, String name, IConcept c) throws StorageException {
        IConcept old = msgGen.getDirectSuccessor(name, msg);
        if (old != null)
            old.delete(msg);
        if (c != null)
            msgGen.generateULink(name, c);
    }

    static IConcept getLink(Message msg, String name) throws StorageException {
        return msg.getInforesource().getRoot(msg).getSingleLinkedSuccessorByPath(name, msg);
    }

    static void setLong(Message msg, IConceptGenerator msgGen, String name, long value) throws StorageException {
        IConcept old = msgGen.getDirectSuccessorByMeta(name, msg);
        if (old != null)
            old.delete(msg);
        msgGen.generateWithValue(name, Long.valueOf(value));
    }

    static Long getLong(Message msg, String name) throws StorageException {
        IConcept c = msg.getInforesource().getRoot(msg).getDirectSuccessorByMeta(name, msg);
        return c == null ? null : (Long) c.getValue();
    }

    static void setInterface(Message msg, IConceptGenerator msgGen, IConcept iface) throws StorageException {
        IConcept old = msgGen.getDirectSuccessorByMeta("IfEl", msg);
        if (old != null)
            msgGen.getOutcomingRelation(old, msg).delete(msg);
        msgGen.generateLink("IfEl", iface);
    }

    static IConcept getInterface(Message msg) throws StorageException {
        return msg.getInforesource().getRoot(msg).getDirectSuccessorByMeta("IfEl", msg);
    }

    static void setLanguage(IConceptGenerator msgGen, Locale lang) throws StorageException {
        msgGen.generatePath("Language/" + lang.getISO3Language());
    }

    static Locale getLanguage(Message msg) throws StorageException {
        // The first child under the root's "Language" concept; its string value is the language code.
        IConcept cLang = msg.getInforesource().getRoot(msg).getDirectSuccessor("Language", msg).getDirectSuccessors(msg)[0];
        return new Locale((String) cLang.getValue());
    }

    /**
     * Finds the relation with the stored id among the incoming (incoming = true) or the outgoing
     * relations of the concept. No match is reported as a StorageException.
     */
    static IRelation findRelation(IConcept c, long relId, boolean incoming, Object caller) throws StorageException {
        for (IRelation rel : incoming ? c.getIncomingRelations(caller) : c.getOutcomingRelations(caller)) {
            if (rel.is(relId))
                return rel;
        }
        throw new StorageException("Не найдено отношение");
    }
}

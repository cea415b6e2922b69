/*
 * A typed test message whose fields live as successors of the message inforesource, each found by
 * a meta name: six string fields, a long number, and a "результаты" subtree holding a link to a
 * result tree. Creator builds instances through Message.Creator for a fixed folder path and
 * message name. Each setter creates its successor with generateWithValue on the first call and
 * edits the value in place after that, so repeated calls overwrite the value. Getters look the
 * successor up again and cast its value, so reading a field before it was set calls getValue on
 * null and throws NullPointerException.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class CipherMessage extends Message {
    /**
     * Binds the message factory to the folder path and the message name given to the super
     * constructor; every create call reuses that pair.
     */
    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, "Проблемно-независимая предметная область / Тестирование", "Шифровка");
        }
        public CipherMessage create(String agentName) throws MasException {
            // The cast holds only if createInt yields a CipherMessage for this message name; any
            // other type fails here with ClassCastException.
            return (CipherMessage)createInt(agentName);
        }
    }

    public CipherMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public void setTask(String task) throws StorageException {
        // The lookup is done twice, once to test and once to edit, because the successor is not
        // kept in a local; the null branch runs only on the first call for this field.
        if(messageInforesource.getSuccessorByMeta("задание", this) == null) {
            msgGen().generateWithValue("задание", task);
        } else {
            messageInforesource.getSuccessorByMeta("задание", this).getEditor(this).setValue(task);
        }
    }

    public String getTask() throws StorageException {
        return (String)messageInforesource.getSuccessorByMeta("задание", this).getValue();
    }

    public void setDef(String def) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("уточнение", this) == null) {
            msgGen().generateWithValue("уточнение", def);
        } else {
            messageInforesource.getSuccessorByMeta("уточнение", this).getEditor(this).setValue(def);
        }
    }

    /**
     * Like the other string getters, this has no null check, unlike getResultInforesource.
     */
    public String getDef() throws StorageException {
        return (String)messageInforesource.getSuccessorByMeta("уточнение", this).getValue();
    }

    public void setMsgType(String msg) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("шаблон", this) == null) {
            msgGen().generateWithValue("шаблон", msg);
        } else {
            messageInforesource.getSuccessorByMeta("шаблон", this).getEditor(this).setValue(msg);
        }
    }

    public String getMsgType() throws StorageException {
        return (String)messageInforesource.getSuccessorByMeta("шаблон", this).getValue();
    }

    public void setSender(String sender) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("отправитель", this) == null) {
            msgGen().generateWithValue("отправитель", sender);
        } else {
            messageInforesource.getSuccessorByMeta("отправитель", this).getEditor(this).setValue(sender);
        }
    }

    public String getSender() throws StorageException {
        return (String)messageInforesource.getSuccessorByMeta("отправитель", this).getValue();
    }

    public void setReceiver(String receiver) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("получатель", this) == null) {
            msgGen().generateWithValue("получатель", receiver);
        } else {
            messageInforesource.getSuccessorByMeta("получатель", this).getEditor(this).setValue(receiver);
        }
    }

    public String getReceiver() throws StorageException {
        return (String)messageInforesource.getSuccessorByMeta("получатель", this).getValue();
    }

    public void setMark(String mark) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("метка", this) == null) {
            msgGen().generateWithValue("метка", mark);
        } else {
            messageInforesource.getSuccessorByMeta("метка", this).getEditor(this).setValue(mark);
        }
    }

    public String getMark() throws StorageException {
        return (String)messageInforesource.getSuccessorByMeta("метка", this).getValue();
    }

    /**
     * The value is stored as a long, so getNumber must unbox it as Long; a value of another type
     * stored under "число" would fail that cast.
     */
    public void setNumber(long num) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("число", this) == null) {
            msgGen().generateWithValue("число", num);
        } else {
            messageInforesource.getSuccessorByMeta("число", this).getEditor(this).setValue(num);
        }
    }

    public long getNumber() throws StorageException {
        // Unboxing the Long throws NullPointerException if the stored value is null, and the
        // lookup itself throws if setNumber was never called.
        return (Long)messageInforesource.getSuccessorByMeta("число", this).getValue();
    }

    /**
     * Reads the "результаты" subtree and returns its first direct successor, which is the linked
     * result tree; returns null when the subtree was never created, and throws if the subtree
     * exists but has no successors.
     */
    public IConcept getResultInforesource() throws StorageException {
        final IConcept subtree = messageInforesource.getSuccessorByMeta("результаты", this);
        return subtree != null ? subtree.getDirectSuccessors(this)[0] : null;
    }

    public void setResultInforesource(IConcept c) throws StorageException {
        // The generator is fetched once and used in both branches, since both write under the same
        // message.
        final IConceptGenerator msgGen = msgGen();

        // Replacing a link keeps the subtree at one outgoing relation: the old relation is deleted
        // before the new link is made, so index 0 in getResultInforesource refers to c afterwards.
        // The assert checks that invariant, but only when assertions are enabled with -ea.
        if(messageInforesource.getSuccessorByMeta("результаты", this) != null) {
            assert messageInforesource.getSuccessorByMeta("результаты", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("результаты", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator)msgGen.getSuccessorByMeta("результаты", this)).generateLink("метадерево", c);
        } else {
            // First call: generateCopy creates the "результаты" node, and the "метадерево" link to
            // c is attached to that new node.
            msgGen.generateCopy("результаты").generateLink("метадерево", c);
        }
    }
}

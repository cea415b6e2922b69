/*
 * Wraps the message inforesource of the "Шифровка" test template and reads or writes its typed
 * fields, each found by its meta name. Every setter generates the field when gotoByMeta finds none
 * and otherwise edits the existing concept, so repeated calls through these setters never add a
 * second copy. Every getter expects its field to have been set: gotoByMeta then returns null and
 * getValue throws NullPointerException. The result link lives under a "результаты" node, and each
 * new set replaces that node's single outgoing relation.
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

public class CipherMessage
	extends Message {
	/**
	 * Builds new messages from the test-domain template "Шифровка"; create casts the generic
	 * result of createInt, so that template must produce a CipherMessage or the cast throws
	 * ClassCastException.
	 */
	public static final class Creator
			extends Message.Creator {
		public Creator(final ResultCreator rc)
				throws MasException {
			super(rc,
					"Проблемно-независимая предметная область / Тестирование",
					"Шифровка");
		}

		public CipherMessage create(final String agentName)
				throws MasException {
			return (CipherMessage) createInt(agentName);
		}
	}

	public CipherMessage(final IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}

    /**
     * The first call creates "задание" with its value, and later calls overwrite that value in
     * place; the other string setters below follow the same pattern.
     */
    public void setTask(String task) throws StorageException {
        if (messageInforesource.gotoByMeta("задание") == null) {
            msgGen().generateWithValue("задание", task);
        } else {
            messageInforesource.gotoByMeta("задание").getEditor(this).setValue(task);
        }
    }

    /**
     * Throws NullPointerException if setTask was never called, because gotoByMeta then returns
     * null.
     */
    public String getTask() throws StorageException {
        return (String) messageInforesource.gotoByMeta("задание").getValue();
    }

    public void setDef(String def) throws StorageException {
        if (messageInforesource.gotoByMeta("уточнение") == null) {
            msgGen().generateWithValue("уточнение", def);
        } else {
            messageInforesource.gotoByMeta("уточнение").getEditor(this).setValue(def);
        }
    }

    public String getDef() throws StorageException {
        return (String) messageInforesource.gotoByMeta("уточнение").getValue();
    }

    public void setMsgType(String msg) throws StorageException {
        if (messageInforesource.gotoByMeta("шаблон") == null) {
            msgGen().generateWithValue("шаблон", msg);
        } else {
            messageInforesource.gotoByMeta("шаблон").getEditor(this).setValue(msg);
        }
    }

    public String getMsgType() throws StorageException {
        return (String) messageInforesource.gotoByMeta("шаблон").getValue();
    }

    public void setSender(String sender) throws StorageException {
        if (messageInforesource.gotoByMeta("отправитель") == null) {
            msgGen().generateWithValue("отправитель", sender);
        } else {
            messageInforesource.gotoByMeta("отправитель").getEditor(this).setValue(sender);
        }
    }

    public String getSender() throws StorageException {
        return (String) messageInforesource.gotoByMeta("отправитель").getValue();
    }

    public void setReceiver(String receiver) throws StorageException {
        if (messageInforesource.gotoByMeta("получатель") == null) {
            msgGen().generateWithValue("получатель", receiver);
        } else {
            messageInforesource.gotoByMeta("получатель").getEditor(this).setValue(receiver);
        }
    }

    public String getReceiver() throws StorageException {
        return (String) messageInforesource.gotoByMeta("получатель").getValue();
    }

    public void setMark(String mark) throws StorageException {
        if (messageInforesource.gotoByMeta("метка") == null) {
            msgGen().generateWithValue("метка", mark);
        } else {
            messageInforesource.gotoByMeta("метка").getEditor(this).setValue(mark);
        }
    }

    public String getMark() throws StorageException {
        return (String) messageInforesource.gotoByMeta("метка").getValue();
    }

    /**
     * getNumber casts the stored value to Long, so the first write boxes the number explicitly.
     */
    public void setNumber(long num) throws StorageException {
        if (messageInforesource.gotoByMeta("число") == null) {
            msgGen().generateWithValue("число", Long.valueOf(num));
        } else {
            messageInforesource.gotoByMeta("число").getEditor(this).setValue(num);
        }
    }

    /**
     * Unboxing throws NullPointerException when the field is absent and ClassCastException when
     * the stored value is not a Long.
     */
    public long getNumber() throws StorageException {
        return (Long) messageInforesource.gotoByMeta("число").getValue();
    }

    /**
     * Returns null when no result was ever set; a "результаты" node that exists but has no
     * children makes index 0 throw ArrayIndexOutOfBoundsException.
     */
    public IConcept getResultInforesource()
		    throws StorageException {
        IConcept subtree = messageInforesource.gotoByMeta("результаты");

        return subtree != null ? subtree.getChildren()[0] : null;
    }

    /**
     * The first call copies a fresh "результаты" node from the template and links it to c as
     * "метадерево"; later calls delete the node's one outgoing relation and link c under the
     * existing node, so only one result link remains.
     */
    public void setResultInforesource(IConcept c)
		    throws StorageException {
    	IConceptGenerator msgGen = msgGen();
    	
        if (messageInforesource.gotoByMeta("результаты") != null) {
            // This check runs only when assertions are enabled; otherwise only the first of
            // several relations is deleted.
            assert messageInforesource.gotoByMeta("результаты").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("результаты").getOutcomingRelations()[0].delete(this);
            
            ((IConceptGenerator) msgGen.gotoByMeta("результаты")).generateLink("метадерево", c);
        } else {
            msgGen.generateCopy("результаты").generateLink("метадерево", c);
        }
    }
}

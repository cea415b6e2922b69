/*
 * Reports the outcome of checking an agent's compiled code: a link to the verified agent, and one
 * "элемент" per checked entry holding its bytecode and either a "результат/успешно" marker or a
 * "результат/ошибка" node with a typed error text. isSuccessful and getFirstBadEntry scan these
 * entries for the first one lacking the success marker. Any error entry, or the placeholder entry
 * made by setNoRelevantCode, therefore makes the message unsuccessful. Setters return this so that
 * calls can chain, and Creator binds the template in the core folder and addresses the message to
 * an agent pointer.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class CodeVerificationHasFinishedMessage
        extends Message {
    public CodeVerificationHasFinishedMessage(
    		final IInforesource messageInforesource,
            MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IInforesource getVerifiedAgent()
    		throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("агент", this).getInforesource();
    }
    
    public CodeVerificationHasFinishedMessage setVerifiedAgent(IInforesource agent)
            throws StorageException {
        msgGen().generateULink("агент", agent);
        return this;
    }
    
    /**
     * False when the loaded code held no relevant class; otherwise true when no entry failed.
     */
    public boolean isSuccessful()
    		throws StorageException {
        // With entry A successful and entry B carrying a class format error, getFirstBadEntry
        // returns B and this returns false.
        return !isNoRelavantCode() && getFirstBadEntry() == null;
    }

    public IConcept getFirstBadEntry()
            throws StorageException {
        // Entries are checked in the order getDirectSuccessorsByMeta returns them. Null means no
        // entry lacks the marker, which also holds when there are no entries at all.
        for (IConcept c : messageInforesource.getRoot(this).getDirectSuccessorsByMeta("элемент", this)) {
            if (c.getSuccessor("результат/успешно", this) == null) {
                return c;
            }
        }

        return null;
    }

    public Map<String, Blob> getEntries()
            throws StorageException {
        Map<String, Blob> entries = new HashMap<>();
        // Keys are entry names, so two entries with the same name keep only the later bytecode.
        // Every entry is read for "байткод", which setEntrySuccessful and setError always add but
        // the placeholder from setNoRelevantCode does not.
        for (IConcept c : messageInforesource.getRoot(this).getDirectSuccessorsByMeta("элемент", this)) {
            entries.put(c.getName(), (Blob) c.getDirectSuccessorByMeta("байткод", this).getValue());
        }

        return entries;
    }

    public IConcept getEntryErrorInfo(String entryName) throws StorageException {
        // The path is built from the entry name, so entry "Agent" is looked up as
        // "Agent/результат/ошибка"; a successful entry has no such node.
        return messageInforesource.getSuccessor(entryName + "/результат/ошибка", this);
    }

    /**
     * Marks that the loaded code held no class of the agent or of its message templates; an entry
     * without bytecode carries the same as its error, so that it is the first bad entry.
     */
    public CodeVerificationHasFinishedMessage setNoRelevantCode() throws StorageException {
        // The copied node marks the whole message, while the entry below gives getFirstBadEntry
        // something to return and getEntryErrorInfo an error text to show.
        msgGen().generateCopy("нет подходящего кода");
        msgGen().generateWithName("элемент", "нет подходящего кода").generatePath("результат/ошибка")
                .generateWithValue("ошибка в формате класса", "отсутствуют соответствующие внутреннему имени агента скомпилированные классы");
        return this;
    }

    public boolean isNoRelavantCode() throws StorageException {
        return messageInforesource.getRoot(this).getDirectSuccessor("нет подходящего кода", this) != null;
    }

    public CodeVerificationHasFinishedMessage setEntrySuccessful(String entryName, Blob code)
            throws StorageException {
    	IConceptGenerator entry = msgGen().generateWithName("элемент", entryName);
        // The marker carries no value: only its presence is tested by getFirstBadEntry.
        entry.generatePath("результат/успешно");
        entry.generateWithValue("байткод", code);

        return this;
    }

    public CodeVerificationHasFinishedMessage setErrorWrongClassImport(String entryName, Blob code, String wrongClassName)
            throws StorageException {
        return setError(entryName, code, "запрещенный для импорта класс", wrongClassName);
    }

    public CodeVerificationHasFinishedMessage setClassFormatError(String entryName, Blob code, String error)
            throws StorageException {
        return setError(entryName, code, "ошибка в формате класса", error);
    }

    /**
     * Shared by both error setters. errorType becomes the meta name of the error value, so the
     * node returned by getEntryErrorInfo shows by its child which kind of error occurred.
     */
    private CodeVerificationHasFinishedMessage setError(String entryName, Blob code, String errorType, String errorValue)
            throws StorageException {
    	IConceptGenerator entry = msgGen().generateWithName("элемент", entryName);
        entry.generateWithValue("байткод", code);

        entry.generatePath("результат/ошибка").generateWithValue(errorType, errorValue);
        return this;
    }

    public static final class Creator
            extends Message.Creator {
        public Creator(ResultCreator rc)
                throws MasException {
            super(rc,
                    Names.CORE_FOLDER_FULL_NAME,
                    "Проверка кода завершена");
        }

        public CodeVerificationHasFinishedMessage create(AgentPtr agent)
                throws MasException {
            return (CodeVerificationHasFinishedMessage) createInt(agent);
        }
    }
}

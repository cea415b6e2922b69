/*
 * Carries the verdict of checking an agent's code. It holds a link to the verified agent, an
 * overall "результат/успешно" or "результат/ошибка" branch, and per-class entries that
 * VerificationEntriesHelper writes and reads. Every setter appends through msgGen() and returns
 * this, so a reply is built by chaining, for example setVerifiedAgent(a).setSuccessful(). The
 * message-level error holds one child named by its kind, with the detail as its value.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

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

public class AgentVerificationHasFinishedMessage extends Message {

    public AgentVerificationHasFinishedMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }


    public IInforesource getVerifiedAgent() throws StorageException {
        // Follows the "агент" link by meta path and returns the inforesource that owns the linked
        // concept, not the concept itself.
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("агент", this).getInforesource();
    }


    public AgentVerificationHasFinishedMessage setVerifiedAgent(IInforesource agent) throws StorageException {
        msgGen().generateULink("агент", agent);
        return this;
    }

    // error: a message about the error is contained AFTER "result"
    public boolean isSuccessful() throws StorageException {
        return messageInforesource.getSuccessor("результат/успешно", this) != null;
    }

    /** indicate that the check has finished successfully */
    public AgentVerificationHasFinishedMessage setSuccessful() throws StorageException {
        msgGen().generatePath("результат/успешно");
        return this;
    }



    public AgentVerificationHasFinishedMessage setErrorWrongClassImport(String wrongClassName) throws StorageException {
        // Both message-level error kinds share setError and differ only in the child name placed
        // under "результат/ошибка".
        return setError("запрещенный для импорта класс", wrongClassName);
    }

    public AgentVerificationHasFinishedMessage setClassFormatError(String error) throws StorageException {
        return setError("ошибка в формате класса", error);
    }

    private AgentVerificationHasFinishedMessage setError(String errorType, String errorValue) throws StorageException {
        // Creates the error branch and hangs one valued concept under it; for example,
        // setClassFormatError("x") yields "результат/ошибка/ошибка в формате класса" with value
        // "x".
        msgGen().generatePath("результат/ошибка").generateWithValue(errorType, errorValue);
        return this;
    }

    /**
     * The elements ("элемент", named by the class file) each checked class of the bytecode sent
     * for verification: its bytecode and "результат/успешно" or "результат/ошибка".
     */
    public AgentVerificationHasFinishedMessage setEntrySuccessful(String entryName, Blob code) throws StorageException {
        VerificationEntriesHelper.setEntrySuccessful(msgGen(), entryName, code);
        return this;
    }

    /**
     * Unlike the one-argument overload, this records the failure on the named entry together with
     * its bytecode, not on the message as a whole.
     */
    public AgentVerificationHasFinishedMessage setClassFormatError(String entryName, Blob code, String error) throws StorageException {
        VerificationEntriesHelper.setClassFormatError(msgGen(), entryName, code, error);
        return this;
    }

    /** The first element without "результат/успешно"; null if every element succeeded. */
    public IConcept getFirstBadEntry() throws StorageException {
        return VerificationEntriesHelper.getFirstBadEntry(this);
    }

    public Map<String, Blob> getEntries() throws StorageException {
        return VerificationEntriesHelper.getEntries(this);
    }

    /**
     * Returns only the message-level error branch; per-entry failures are reached through
     * getFirstBadEntry instead.
     */
    public IConcept getErrorInfo() throws StorageException {
        return messageInforesource.getSuccessor("результат/ошибка", this);
    }

    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            super(rc, Names.CORE_FOLDER_FULL_NAME, "Проверка агента завершена");
        }

        /**
         * Registers "Проверка агента завершена" in the core folder and casts the result of
         * createInt to this class.
         */
        public AgentVerificationHasFinishedMessage create(AgentPtr agent) throws MasException {
            return (AgentVerificationHasFinishedMessage) createInt(agent);
        }
    }

}

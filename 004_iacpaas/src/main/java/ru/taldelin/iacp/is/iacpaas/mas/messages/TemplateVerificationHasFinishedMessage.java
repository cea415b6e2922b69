/*
 * Wraps the message that reports a finished template check, filed under
 * Names.CORE_FOLDER_FULL_NAME. The checked template is stored as a "шаблон" link. The overall
 * outcome is stored either as the path "результат/успешно" or as a "результат/ошибка" node whose
 * child is named by the error type and carries the detail. Per-class entries are written and read
 * through VerificationEntriesHelper. Setters return this so several can be chained on one message.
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

public class TemplateVerificationHasFinishedMessage extends Message {
    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, Names.CORE_FOLDER_FULL_NAME, "Проверка шаблона завершена");
        }

        /**
         * Unlike the testing-message creators, this one addresses the recipient by AgentPtr, and
         * the cast requires the base creator to build this class for the type.
         */
        public TemplateVerificationHasFinishedMessage create(AgentPtr agent) throws MasException {
            return (TemplateVerificationHasFinishedMessage) super.createInt(agent);
        }
    }


    public TemplateVerificationHasFinishedMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IInforesource getVerifiedMessageTemplate() throws StorageException {
        // The lookup result is used without a null check, so this expects
        // setVerifiedMessageTemplate to have been called on the message.
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("шаблон", this).getInforesource();
    }

    public TemplateVerificationHasFinishedMessage setVerifiedMessageTemplate(IInforesource agent) throws StorageException {
        msgGen().generateULink("шаблон", agent);
        return this;
    }

    public boolean isSuccessful() throws StorageException {
        // Success means only that "результат/успешно" is present; the method does not look for an
        // error node.
        return
                messageInforesource
                        .getSuccessor("результат/успешно", this) != null;
    }

    public TemplateVerificationHasFinishedMessage setSuccessful() throws StorageException {
        msgGen().generatePath("результат/успешно");
        return this;
    }

    public TemplateVerificationHasFinishedMessage setErrorWrongClassImport(String wrongClass) throws StorageException {
        return setError("запрещенный для импорта класс", wrongClass);
    }
    public TemplateVerificationHasFinishedMessage setClassFormatError(String error) throws StorageException {
        return setError("ошибка в формате класса", error);
    }
    private TemplateVerificationHasFinishedMessage setError(String errorType, String errorValue) throws StorageException {
        // Both top-level error setters come here. The error type becomes the meta name of a child
        // of "результат/ошибка", and the detail becomes its value. For example,
        // setErrorWrongClassImport("A") creates "результат/ошибка/запрещенный для импорта класс"
        // with the value "A".
        msgGen().generatePath("результат/ошибка")
                .generateWithValue(errorType, errorValue);
        return this;
    }
    /**
     * The elements ("элемент", named by the class file) each checked class of the bytecode sent
     * for verification: its bytecode and "результат/успешно" or "результат/ошибка".
     */
    public TemplateVerificationHasFinishedMessage setEntrySuccessful(String entryName, Blob code) throws StorageException {
        // Entry storage is delegated to the helper, which writes through this message's generator.
        VerificationEntriesHelper.setEntrySuccessful(msgGen(), entryName, code);
        return this;
    }

    public TemplateVerificationHasFinishedMessage setClassFormatError(String entryName, Blob code, String error) throws StorageException {
        // Records the format error on the named entry, unlike the one-argument overload, which
        // records it on the message as a whole.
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

    public IConcept getErrorInfo() throws StorageException {
        // Returns the error node itself, so a caller reads the error type from its child. The
        // result is null when no error path exists, the same null result that isSuccessful relies
        // on from getSuccessor.
        return messageInforesource.getSuccessor("результат/ошибка", this);
    }

}

/*
 * Wraps the report that a service has stopped. It records one outcome under the result concept:
 * success, interruption, not found, or an error, which is either an incomplete declarative
 * description or a failure. The setters chain by returning this and each writes its own path under
 * the result concept, while the readers only test whether a path is present. The service is
 * carried as a link to its root concept.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Сообщение о завершении работы сервиса: успешно, прервано, не найден или с ошибкой.
 */
public class ServiceHasFinishedMessage extends Message {

    public ServiceHasFinishedMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Признаки читаются только по наличию соответствующего понятия.
     */
    public boolean isSuccessful() throws StorageException {
        return messageInforesource.getSuccessor("результат / успешное выполнение", this) != null;
    }

    public boolean isInterrupted() throws StorageException {
        return messageInforesource.getSuccessor("результат / прервано", this) != null;
    }

    public boolean isNotFound() throws StorageException {
        return messageInforesource.getSuccessor("результат / не найден", this) != null;
    }

    public ServiceHasFinishedMessage setSuccessful() throws StorageException {
        // Setters only add their own path and clear nothing, so if several were called, each
        // matching is* check would return true.
        msgGen().generatePath("результат / успешное выполнение");
        return this;
    }

    /* Работа сервиса прервана */
    public ServiceHasFinishedMessage setInterrupted() throws StorageException {
        msgGen().generatePath("результат / прервано");
        return this;
    }

    /* Запущенный сервис с указанным идентификатором не найден */
    public ServiceHasFinishedMessage setNotFound() throws StorageException {
        msgGen().generatePath("результат / не найден");
        return this;
    }

    /**
     * null, если ошибка не записана.
     */
    public IConcept getErrorInfo() throws StorageException {
        // The returned concept holds either the incomplete-description branch or the failure
        // branch; the caller tells them apart by its successors.
        return messageInforesource.getSuccessor("результат / ошибка", this);
    }

    /* Декларативное описание неполно; подробности - в сообщении исключения */
    public ServiceHasFinishedMessage setIncompleteInfo(Exception ex) throws StorageException {
        IConceptGenerator err = msgGen().generatePath("результат / ошибка / инфоресурс приложения неполон");
        // A null exception message is stored as an empty string, so the stored value is always a
        // String.
        err.generateWithValue("описание неполноты", ex.getMessage() == null ? "" : ex.getMessage());
        return this;
    }

    /* Ошибка при запуске или работе сервиса: описание и сообщение исключения */
    public ServiceHasFinishedMessage setErrorWithInfo(String info, Exception ex) throws StorageException {
        IConceptGenerator err = msgGen().generatePath("результат / ошибка / сбой");
        // info is stored as given, while the exception text follows the same null-to-empty rule as
        // in setIncompleteInfo.
        err.generateWithValue("описание", info);
        err.generateWithValue("описание сбоя", ex.getMessage() == null ? "" : ex.getMessage());
        return this;
    }

    public IConcept getServiceRoot() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByPath("сервис", this);
    }

    /**
     * Links the service's root concept, the same form RunServiceMessage uses for its service.
     */
    public ServiceHasFinishedMessage setServiceRoot(IConcept service) throws StorageException {
        msgGen().generateULink("сервис", service);
        return this;
    }

    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            super(rc, Names.CORE_FOLDER_FULL_NAME, "Работа сервиса завершена");
        }

        /**
         * The recipient is given explicitly, so the report can go to whichever agent must learn
         * that the service has finished.
         */
        public ServiceHasFinishedMessage create(AgentPtr agent) throws MasException {
            return (ServiceHasFinishedMessage) createInt(agent);
        }
    }

}

/*
 * Reads and writes the reply that a service is running, stored in a message inforesource. The
 * setters add successors through msgGen() and return this, so calls can be chained. The getters
 * read those successors back by the same names. New messages are built through the nested Creator.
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

/**
 * Ответ системного агента о том, что сервис запущен: ссылка на запущенный сервис и, если есть,
 * имя раздела, в котором находится сервис.
 */
public class ServiceIsRunningMessage extends Message {

    public ServiceIsRunningMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public IInforesource getRunningService() throws StorageException {
        // Follows the link that setRunningService writes under the same name "запущенный сервис".
        // The inforesource it points to is returned.
        return messageInforesource.getSingleLinkedSuccessorByPath("запущенный сервис", this).getInforesource();
    }

    /**
     * null, если имя раздела не задано.
     */
    public String getSectionName() throws StorageException {
        IConcept section = messageInforesource.getSuccessorByMeta("раздел", this);
        // The cast assumes the value was stored as a String, which setSectionName does.
        return section == null ? null : (String) section.getValue();
    }

    public ServiceIsRunningMessage setRunningService(IInforesource runningService) throws StorageException {
        // The name must stay equal to the one getRunningService reads, or the link will not be
        // found.
        msgGen().generateULink("запущенный сервис", runningService);
        return this;
    }

    public ServiceIsRunningMessage setSectionName(String sectionName) throws StorageException {
        msgGen().generateWithValue("раздел", sectionName);
        return this;
    }

    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            // Binds the creator to the message type "Сервис запущен" in the core folder.
            super(rc, Names.CORE_FOLDER_FULL_NAME, "Сервис запущен");
        }

        public ServiceIsRunningMessage create(AgentPtr agent) throws MasException {
            // The cast holds only if createInt builds an instance of this class for that message
            // type.
            return (ServiceIsRunningMessage) createInt(agent);
        }
    }
}

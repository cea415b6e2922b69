/*
 * Builds and reads a message that carries failure details: a failure text, the moment of failure
 * and an exception name, plus links to a service root and a user. Creator makes the message for an
 * agent through createInt, then fills the three failure values in one call. The getters read each
 * value back by its meta name and return null when it is absent. The setters return this, so calls
 * can be chained.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages.admsys;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public final class ShowFailureMessage extends Message {

    public ShowFailureMessage(IInforesource messageInforesource, MasFacet mas) {
        super (messageInforesource, mas);
    }

    /**
     * For each of the three metas, any existing direct successor is deleted before a new one is
     * generated, so repeated calls leave one value per meta. The order is text, then date, then
     * exception name; a StorageException midway leaves the earlier values already replaced.
     */
    public ShowFailureMessage setFailureInfo(Date failureDate, String failureException, String failureMessage)
                                                                                            throws StorageException {
        IConceptGenerator msgGen = msgGen();
        IConcept errorText = msgGen.getDirectSuccessorByMeta("сообщение о сбое", this);
        if (errorText != null)
            errorText.delete(this);
        msgGen.generateWithValue("сообщение о сбое", failureMessage);
        IConcept errorDate = msgGen.getDirectSuccessorByMeta("момент сбоя", this);
        if (errorDate != null)
            errorDate.delete(this);
        msgGen.generateWithValue("момент сбоя", failureDate);
        IConcept exception = msgGen.getDirectSuccessorByMeta("название исключения", this);
        if (exception != null)
            exception.delete(this);
        msgGen.generateWithValue("название исключения", failureException);
        return this;
    }

    public Date getFailureDate() throws StorageException {
        // The stored value is cast to Date; null means the date was never set.
        IConcept cFailureDate = messageInforesource.getSuccessorByMeta("момент сбоя", this);
        if (cFailureDate != null)
            return (Date) cFailureDate.getValue();
        else
            return null;
    }

    public String getFailureException() throws StorageException {
        IConcept cFailureException = messageInforesource.getSuccessorByMeta("название исключения", this);
        if (cFailureException != null)
            return (String) cFailureException.getValue();
        else
            return null;
    }

    public String getFailureMessage() throws StorageException {
        IConcept cFailureMessage = messageInforesource.getSuccessorByMeta("сообщение о сбое", this);
        if (cFailureMessage != null)
            return (String) cFailureMessage.getValue();
        else
            return null;
    }

    public ShowFailureMessage setServiceRoot(IConcept serviceRoot) throws StorageException {
        // Unlike setFailureInfo, no earlier "сервис" link is deleted first.
        msgGen().generateULink("сервис", serviceRoot);
        return this;
    }

    public IConcept getServiceRoot() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByPath("сервис",this);
    }

    public ShowFailureMessage setUser(IConcept user) throws StorageException {
        msgGen().generateULink("пользователь", user);
        return this;
    }

    public IConcept getUser() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByPath("пользователь",this);
    }

    public static final class Creator extends Message.Creator {

        /**
         * Binds this creator to the message type "Отобразить сообщение о сбое" under the path
         * joined from the platform and administrative-system names.
         */
        public Creator(ResultCreator rc) throws MasException {
            super(rc,
                    Pathes.join("Платформа IACPaaS", "Административная система"),
                    "Отобразить сообщение о сбое");
        }

        public ShowFailureMessage create (String agent, Date failureDate, String failureException, String failureMessage)
                throws MasException, StorageException {
            assert agent != null;
            // The cast expects createInt to return a ShowFailureMessage for this type. The assert
            // on agent only runs when assertions are enabled.
            return ((ShowFailureMessage) createInt(agent)).setFailureInfo(failureDate, failureException, failureMessage);
        }
    }
}

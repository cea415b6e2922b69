/*
 * Reports how an authority's run ended: success, interruption or an error, each as a branch under
 * "результат", plus a "полномочие" link to the authority's root concept. Readers navigate with
 * goTo and goToULink and turn a missing node into a null or false answer. Writers append through
 * msgGen() and return this, so calls can be chained.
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

public class AuthorityHasFinishedMessage extends Message {

    public AuthorityHasFinishedMessage (IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public boolean isSuccessful() throws StorageException {
        // The answer depends on the success node alone, so isSuccessful and isInterrupted are
        // checked independently of each other.
        return messageInforesource.goTo("результат / успешное выполнение") != null;
    }

    public boolean isInterrupted() throws StorageException {
        return messageInforesource.goTo("результат / прервано") != null;
    }

    /* Indicate that the work of the Authority has been interrupted */
    public AuthorityHasFinishedMessage setInterrupted() throws StorageException {
        msgGen().generatePath("результат / прервано");
        return this;
    }

    public IConcept getErrorInfo() throws StorageException {
        return messageInforesource.goTo("результат / ошибка");
    }

    /* Indicate that the application inforesource is incomplete, described by the exception message */
    public AuthorityHasFinishedMessage setErrorInfo(Exception ex) throws StorageException {
        IConceptGenerator err = msgGen().generatePath("результат / ошибка / инфоресурс приложения неполон");
        // A null exception message becomes an empty string, so "описание неполноты" is always
        // present.
        err.generateWithValue("описание неполноты", ex.getMessage() == null ? "" : ex.getMessage());
        return this;
    }

    public IConcept getAuthorityRoot() throws StorageException {
        // Returns the concept that the "полномочие" link points to, as written by
        // setAuthorityRoot.
        return messageInforesource.goToULink("полномочие");
    }

    public AuthorityHasFinishedMessage setAuthorityRoot(IConcept authority) throws StorageException {
        msgGen().generateULink("полномочие", authority);
        return this;
    }


    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            // Registered in the core section, not in the core folder that the agent replies use.
            super(rc, Names.CORE_SECTION_FULL_NAME, "Работа полномочия завершена");
        }

        public AuthorityHasFinishedMessage create(AgentPtr agent) throws MasException {
            return (AuthorityHasFinishedMessage) createInt(agent);
        }
    }

}

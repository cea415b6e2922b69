package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class AgentHasFinishedMessage extends Message {

    /**
     * Cached outcoming relations of "результат/успешное выполнение"; null means they have not been
     * read yet.
     */
    private IRelation[] messages = null;

    public AgentHasFinishedMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public boolean isSuccessful() throws StorageException {
        return messageInforesource.goTo("результат").hasRelation("успешное выполнение");
    }

    public int returnCount() throws StorageException {
        extractMessages();
        return messages.length;
    }

    /**
     * Reads the relations once and keeps them, so later changes to the inforesource are not seen
     * by returnCount or the getters by index.
     */
    private void extractMessages() throws StorageException {
        if (messages == null)
            messages = messageInforesource.getAxiom().gotoByMeta("результат/успешное выполнение").getOutcomingRelations();
    }

    public Message getOriginalMessage() throws MasException, StorageException {
        return SystemAgentToMasFacetImplBridge.restoreMessage(messageInforesource.getAxiom().goToULink("исходное сообщение"));
    }

    public Message getReturnMessage(int idx) throws MasException, StorageException {
        extractMessages();
        // idx must be in 0..returnCount()-1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return SystemAgentToMasFacetImplBridge.restoreMessage((messages[idx].getEnd().getLinkFromMeta("сообщение")));
    }

    public AgentPtr getReturnAgent(int idx) throws MasException, StorageException {
        extractMessages();
        return getAgentPtr(messages[idx].getEnd().getLinkFromMeta("агент"));
    }

    /**
     * The result goes into the message first and the original-message link second; returns this so
     * calls can be chained.
     */
    public AgentHasFinishedMessage setResult(IInforesource originalMessage, ResultCreator result) throws StorageException {
        SystemAgentToMasFacetImplBridge.extractResult(result, msgGen());
        setOriginalMessage(originalMessage);
        return this;
    }

    private void setOriginalMessage(IInforesource originalMessage) throws StorageException {
        msgGen().generateULink("исходное сообщение", originalMessage);
    }

    public AgentHasFinishedMessage setErrorRunBlockProduction(Exception ex, IInforesource agent, IInforesource originalMessage) throws StorageException {
        IConceptGenerator err = msgGen().generatePath("результат/ошибка/сбой в работе блока продукций");

        // The agent is optional; with null no "агент" link is written, and the rest of the error
        // is still recorded.
        if (agent != null)
            err.generateULink("агент", agent);

        setOriginalMessage(originalMessage);

        // A null exception message is stored as an empty string, so "описание сбоя" always holds a
        // value.
        err.generateWithValue("описание сбоя", ex.getMessage() == null ? "" : ex.getMessage());
        // The full stack trace is printed into an in-memory writer and stored as a single string
        // value.
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        err.generateWithValue("стек вызовов", result.toString());

        return this;
    }

    public IConcept getErrorInfo() throws StorageException {
        return messageInforesource.goTo("результат/ошибка");
    }

    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            super(rc, Names.CORE_SECTION_FULL_NAME, "Агент завершил работу");
        }

        public AgentHasFinishedMessage create(AgentPtr agent) throws MasException {
            return (AgentHasFinishedMessage) createInt(agent);
        }
    }

}

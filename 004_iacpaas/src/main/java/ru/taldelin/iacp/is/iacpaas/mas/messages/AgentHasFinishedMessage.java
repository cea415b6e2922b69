/*
 * Reads and writes a reply that reports how an agent run ended, stored as concept paths in the
 * message inforesource. A successful run leaves a "результат / успешное выполнение" node whose
 * outgoing relations each lead to a prepared message and the agent it is meant for. A failed
 * production block instead leaves a "результат / ошибка / сбой в работе блока продукций" node with
 * the failure text and stack trace. Both writers also link the original message, which
 * getOriginalMessage restores. extractMessages loads the relation array once and returnCount,
 * getReturnMessage and getReturnAgent share it, so a given index names the same entry in all
 * three.
 */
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

/**
 * Ответ системного агента на RunAgentMessage: сообщения, подготовленные запущенным агентом, или
 * сведения о сбое его блока продукций.
 */
public class AgentHasFinishedMessage extends Message {

    /**
     * Отношения "результат / успешное выполнение", прочитанные один раз; null - ещё не прочитаны.
     */
    private IRelation[] messages = null;

    public AgentHasFinishedMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Only the presence of the success node decides the answer; setErrorRunBlockProduction never
     * writes that node, so an error reply built by it reads as false.
     */
    public boolean isSuccessful() throws StorageException {
        return messageInforesource.getSuccessor("результат / успешное выполнение", this) != null;
    }

    public int returnCount() throws StorageException {
        extractMessages();
        return messages.length;
    }

    /**
     * Loads the relations on the first call and keeps them, so relations added to the node
     * afterwards are not picked up. It needs the success node to exist, so callers of the indexed
     * readers should check isSuccessful first.
     */
    private void extractMessages() throws StorageException {
        if (messages == null)
            messages = messageInforesource.getSuccessor("результат / успешное выполнение", this).getOutcomingRelations(this);
    }

    public Message getOriginalMessage() throws MasException, StorageException {
        return SystemAgentToMasFacetImplBridge.restoreMessage(messageInforesource.getSingleLinkedSuccessorByPath("исходное сообщение", this));
    }

    /**
     * idx runs from 0 to returnCount() - 1; the relation's end concept holds a "сообщение" link
     * that the bridge turns back into a typed Message.
     */
    public Message getReturnMessage(int idx) throws MasException, StorageException {
        extractMessages();
        return SystemAgentToMasFacetImplBridge.restoreMessage(messages[idx].getEnd().getSingleLinkedSuccessorByPath("сообщение", this));
    }

    /**
     * Reads the "агент" link from the same relation end as getReturnMessage, so calling both with
     * idx 1 gives the second prepared message together with its addressee.
     */
    public AgentPtr getReturnAgent(int idx) throws MasException, StorageException {
        extractMessages();
        return getAgentPtr(messages[idx].getEnd().getSingleLinkedSuccessorByPath("агент", this));
    }

    /**
     * Сначала записывается результат, затем ссылка на исходное сообщение; возвращает this.
     */
    public AgentHasFinishedMessage setResult(IInforesource originalMessage, ResultCreator result) throws StorageException {
        // The bridge copies what the ResultCreator gathered into this message's generator,
        // building the success branch that returnCount later reads.
        SystemAgentToMasFacetImplBridge.extractResult(result, msgGen());
        setOriginalMessage(originalMessage);
        return this;
    }

    private void setOriginalMessage(IInforesource originalMessage) throws StorageException {
        msgGen().generateULink("исходное сообщение", originalMessage);
    }

    /**
     * Сообщения, которые успел подготовить сбойный блок продукций (result может быть null),
     * делаются временными и в ответ не попадают.
     */
    public AgentHasFinishedMessage setErrorRunBlockProduction(Exception ex, IInforesource agent, IInforesource originalMessage,
            ResultCreator result) throws StorageException {
        IConceptGenerator err = msgGen().generatePath("результат / ошибка / сбой в работе блока продукций");

        // Агент необязателен: при null ссылка "агент" не пишется, остальное записывается.
        if (agent != null)
            err.generateULink("агент", agent);

        setOriginalMessage(originalMessage);

        // A null exception message is stored as an empty string, so "описание сбоя" is always
        // written.
        err.generateWithValue("описание сбоя", ex.getMessage() == null ? "" : ex.getMessage());
        // printStackTrace writes through the PrintWriter into the StringWriter, whose text becomes
        // the "стек вызовов" value.
        Writer stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        err.generateWithValue("стек вызовов", stackTrace.toString());

        // Resetting keeps the messages the failed block had queued out of the reply; it is skipped
        // when no ResultCreator was passed.
        if (result != null)
            SystemAgentToMasFacetImplBridge.resetResult(result);
        return this;
    }

    public IConcept getErrorInfo() throws StorageException {
        return messageInforesource.getSuccessor("результат / ошибка", this);
    }

    /**
     * Binds the message type "Агент завершил работу" in the core folder; create casts the generic
     * result of createInt to this class.
     */
    public static final class Creator extends Message.Creator {
        public Creator (ResultCreator rc) throws MasException {
            super(rc, Names.CORE_FOLDER_FULL_NAME, "Агент завершил работу");
        }

        public AgentHasFinishedMessage create(AgentPtr agent) throws MasException {
            return (AgentHasFinishedMessage) createInt(agent);
        }
    }

}

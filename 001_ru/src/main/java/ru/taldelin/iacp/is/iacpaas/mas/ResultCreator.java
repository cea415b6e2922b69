/*
 * Collects the messages a production block sends, each paired with a recipient agent, in a list
 * capped at 1000 entries; the sender agent is set separately. The three addMessage overloads
 * differ only in how the recipient is found: by name within the running service, by inforesource
 * code through MasFacet, or as a given AgentPtr. removeMessage and setUrgentMessage match entries
 * by message inforesource through is().
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Список передаваемых соообщений, их адресатов и отправителей
 */
public abstract class ResultCreator {

    public static final Logger L = LoggerFactory.getLogger(ResultCreator.class);

    /**
     * Each addMessage throws MasException once the list already holds this many entries, so at
     * most 1000 are kept; removing entries frees room again.
     */
    private static final int MAX_MESSAGE_AMOUNT = 1000;

    /**
     * Указатель на компоненту для работы с мультиагентностью
     */
    protected final MasFacet mas;

    /**
     * Запущенный экземпляр ИС, из которого приходит сообщение.
     */
    private final IRunningService runningService;

    /**
     * Stays null until setSender is called.
     */
    private AgentPtr sender;

    protected ResultCreator(MasFacet mas, IRunningService runningService) {
        this.runningService = runningService;
        this.mas = mas;
    }

    /**
     * One outgoing entry; the IInforesource constructor wraps the agent inforesource in a new
     * AgentPtr.
     */
    public static class Msg {
        public final AgentPtr agentHandler;
        public final Message msg;

        Msg (IInforesource agent, Message msg) {
            agentHandler = new AgentPtr(agent);
            this.msg = msg;
        }

        Msg (AgentPtr agentInstance, Message msg) {
            agentHandler = agentInstance;
            this.msg = msg;
        }
    }

    /**
     * <code>(receiver, message)</code>
     */
    List<Msg> messages = new Vector<>();

    /**
     * The recipient is resolved by name within runningService before anything is stored, so a
     * failed lookup throws and leaves the list unchanged.
     */
    Message addMessage(String  agentName, Message msg) throws StorageException, MasException {
        if (messages.size() == MAX_MESSAGE_AMOUNT)
            throw new MasException("Превышено количество отсылаемых сообщений");
        messages.add(new Msg(mas.getAgentInforesource(agentName, runningService), msg));
        return msg;
    }

    Message addMessage(Long agentIrCode, Message msg) throws StorageException, MasException {
        if (messages.size() == MAX_MESSAGE_AMOUNT)
            throw new MasException("Превышено количество отсылаемых сообщений");
        messages.add(new Msg(mas.getAgentInforesource(agentIrCode), msg));
        return msg;
    }

    Message addMessage(AgentPtr agentInstance, Message msg) throws StorageException, MasException {
        if (messages.size() == MAX_MESSAGE_AMOUNT)
            throw new MasException("Превышено количество отсылаемых сообщений");
        messages.add(new Msg(agentInstance, msg));
        return msg;
    }

    /**
     * Removes only the first matching entry and returns true, or false if none matches; returning
     * right after remove keeps the for-each from going on over the changed list.
     */
    boolean removeMessage(Message msg) throws StorageException, MasException {
        for (Msg m : messages)
            if (m.msg.messageInforesource.is(msg.getInforesource())) {
                messages.remove(m);
                return true;
            }
        return false;
    }

    void removeAllMessages() throws StorageException, MasException {
        messages.clear();
    }

    /**
     * Перемещает указанное сообщение в начало списка.
     */
    public void setUrgentMessage(Message msg) throws MasException, StorageException {
        L.trace("URGENCY: начало установки приоритетности для сообщения " + msg);
        L.trace("URGENCY: количество имеющихся сообщений от данного БП" + messages.size());
        // The match is swapped with position 0 rather than shifted there, so the former first
        // entry takes its place: for [A, B, C] with C urgent, the list becomes [C, B, A]. Throws
        // MasException when no entry matches.
        for (int i = 0; i < messages.size(); i++) {
            L.trace("_URGENCY: рассматриваю от сообщение " + messages.get(i).msg.messageInforesource);
            if (messages.get(i).msg.messageInforesource.is(msg.messageInforesource)) {
                L.trace("_URGENCY: найдено совпадение!");
                Collections.swap(messages, 0, i);
                return;
            }
        }
        throw new MasException("Сообщение не найдено среди уже подготовленных блоком продукций");
    }

    void setSender(AgentPtr sender) {
        this.sender = sender;
    }

    public AgentPtr getSender() {
        return sender;
    }
}

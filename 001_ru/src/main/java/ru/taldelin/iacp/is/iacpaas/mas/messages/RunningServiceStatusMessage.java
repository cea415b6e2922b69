/*
 * Wraps the system agent's answer about a running service's state. setStatus writes a result
 * concept with one marker under it. The readers only test whether a marker exists, so a message
 * with no result written yet reads as finished but not as successfully finished.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Ответ системного агента о состоянии запущенного сервиса.
 */
public class RunningServiceStatusMessage extends Message {
    public final static String section = Names.CORE_FOLDER_FULL_NAME, messageName = "Состояние запущенного сервиса";
    public RunningServiceStatusMessage(IInforesource messageInforesource, MasFacet mas) {super(messageInforesource, mas);}

    public boolean isFinished() throws StorageException {
        // Завершён - значит, нет отметки "работает".
        return messageInforesource.getSuccessor("результат / работает", this) == null;
    }

    public boolean isSuccessfullyFinished() throws StorageException {
        // True only after setStatus(false), since "успешное выполнение" is the only finished
        // marker setStatus can write.
        return messageInforesource.getSuccessor("результат / успешное выполнение", this) != null;
    }

    /**
     * true записывает "работает", false - "успешное выполнение".
     */
    public void setStatus(boolean runningServiceStatus) throws StorageException {
        // Meant to be called once: each call generates a further result concept with its own
        // marker.
        IConceptGenerator r = msgGen().generateCopy("результат");
        if (runningServiceStatus) {
            r.generateCopy("работает");
        } else {
            r.generateCopy("успешное выполнение");
        }
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException { super(rc, section, messageName); }
        /**
         * The recipient is given explicitly, so the answer can go back to whichever agent asked.
         */
        public RunningServiceStatusMessage create(AgentPtr agent) throws MasException { return (RunningServiceStatusMessage) createInt(agent); }
    }
}

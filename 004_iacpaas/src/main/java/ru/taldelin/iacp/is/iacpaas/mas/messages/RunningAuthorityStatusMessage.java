/*
 * Carries the state of a running authority as a "результат" concept with one marker child.
 * setStatus writes either "работает" (still running) or "успешное выполнение" (done). isFinished
 * and isSuccessfullyFinished each test for one of these markers.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IkbiMasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class RunningAuthorityStatusMessage extends Message {
    public final static String section = Names.MAS_SECTION_FULL_NAME, messageName = "Состояние запущенного полномочия";
    public RunningAuthorityStatusMessage(IInforesource messageInforesource, IkbiMasFacet mas) {super(messageInforesource, mas);}

    /**
     * True when "результат" has no "работает" child, so a result holding only "успешное
     * выполнение" counts as finished.
     */
    public boolean isFinished() throws StorageException {
        return messageInforesource.gotoByMeta("результат").nextByMeta("работает") == null;
    }

    /**
     * Tests for the success marker; after setStatus(false), both this and isFinished return true,
     * and after setStatus(true) both return false.
     */
    public boolean isSuccessfullyFinished() throws StorageException {
        return messageInforesource.gotoByMeta("результат").nextByMeta("успешное выполнение") != null;
    }

    /**
     * true marks the authority as still running and false as finished successfully; no distinct
     * failure marker is written here.
     */
    public void setStatus(boolean runningAuthorityStatus) throws StorageException {
        IConceptGenerator r = msgGen().generateCopy("результат");
        if (runningAuthorityStatus) {
            r.generateCopy("работает");
        } else {
            r.generateCopy("успешное выполнение");
        }
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException { super(rc, section, messageName); }
        /**
         * Addressed to the given agent, unlike the status query that RunAuthorityMessage fixes to
         * the system agent.
         */
        public RunningAuthorityStatusMessage create(AgentPtr agent) throws MasException { return (RunningAuthorityStatusMessage) createInt(agent); }
    }
}

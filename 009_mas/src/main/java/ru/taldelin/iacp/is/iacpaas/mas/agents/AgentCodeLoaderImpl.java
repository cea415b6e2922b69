/*
 * Handles loading agent code in two steps: a load request becomes a code-verification request, and
 * the verification result is either loaded into the agent or turned into an error reply. The first
 * production records the requesting agent under the local root, and the second reads that record
 * to address its reply. A load request therefore has to be handled before its verification result.
 * AgentLoaderImpl does the real work in both steps, first splitting the code blob into entries and
 * then loading the verified entries.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.loader.AgentLoaderImpl;
import ru.taldelin.iacp.is.iacpaas.mas.messages.CodeVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.LoadAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyCodeMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;

public final class AgentCodeLoaderImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(AgentCodeLoaderImpl.class);

    static {
        // Runs once when the class is initialised and hands this class to the base agent's
        // production description before any instance runs.
        describeAgentProductionsSimple(AgentCodeLoaderImpl.class);
    }

    public AgentCodeLoaderImpl(IRunningService local, IInforesource agent) {
        super(local, agent);
    }

    public final static class LoadAgentMessageResultCreator extends ResultCreator {
        public final VerifyCodeMessage.Creator verifyCodeResultMessage;

        public LoadAgentMessageResultCreator(MasFacet mas, IRunningService local) throws MasException {
            super(mas, local);
            // The creator is built from this result creator, so the verification message it makes
            // belongs to this production's result.
            verifyCodeResultMessage = new VerifyCodeMessage.Creator(this);
        }
    }

    public void runProduction(LoadAgentMessage msg, LoadAgentMessageResultCreator rc) throws PlatformException {
        // Stores a link named "агент" under the local root that points at the sender's agent
        // inforesource; the second production reads it back through "агент / Структура агента" to
        // choose who gets the reply.
        local.generateFromRoot().generateULink("агент", rc.getSender().getAgentInforesource());

        final IInforesource agent = msg.getAgent();

        // создаем сообщение для проверки
        VerifyCodeMessage vсm = rc.verifyCodeResultMessage.create().setAgent(agent);
        // The code blob is split into named entries, and each one is copied into the verification
        // message; an empty map leaves a message with only the agent set.
        for (Map.Entry<String, Blob> entry : new AgentLoaderImpl().getEntriesFromBlobData(agent, msg.getCode()).entrySet())
            vсm.setCodeEntry(entry.getKey(), entry.getValue());
    }

    public final static class CodeVerificationHasFinishedMessageResultCreator extends ResultCreator {
        public final CodeVerificationHasFinishedMessage.Creator codeVerificationHasFinishedResultMessage;

        public CodeVerificationHasFinishedMessageResultCreator(MasFacet mas, IRunningService local) throws MasException {
            super(mas, local);
            codeVerificationHasFinishedResultMessage = new CodeVerificationHasFinishedMessage.Creator(this);
        }
    }

    public void runProduction(CodeVerificationHasFinishedMessage msg, CodeVerificationHasFinishedMessageResultCreator rc) throws PlatformException {
        CodeVerificationHasFinishedMessage cfhfm =
                rc.codeVerificationHasFinishedResultMessage
                        .create(mas.getAgentPtr(local.getRoot().getSuccessorByMeta("агент / Структура агента").getInforesource()));
        IInforesource agent = msg.getVerifiedAgent();
        L.info("Агент " + agent + " проверен");
        info("Агент " + agent + " проверен");
        cfhfm.setVerifiedAgent(agent);
        // On success every entry is loaded into the verified agent; on failure only the first bad
        // entry is reported.
        if (msg.isSuccessful())
            new AgentLoaderImpl().loadCodeToAgent(agent, msg.getEntries());
        else {
            // отсылаем сведения об ошибке
            IConcept badEntry = msg.getFirstBadEntry();
            // The error type is the name or string value at the end of the first outgoing relation
            // of that entry's error info; the error value is the first direct successor's value,
            // cast to String.
            final String errorType = ConceptAndAttrUtils.getConceptNameOrStringedValue(
                    msg.getEntryErrorInfo(badEntry.getName()).getOutcomingRelations()[0].getMetaRelationEnd());
            final String errorValue = (String) msg.getEntryErrorInfo(badEntry.getName()).getDirectSuccessors()[0].getValue();
            // Only these two error types fill the reply with the entry name, its "байткод" blob
            // and the error value; any other type leaves the reply with just the verified agent
            // set.
            if ("запрещенный для импорта класс".equals(errorType))
                cfhfm.setErrorWrongClassImport(badEntry.getName(),
                        (Blob) badEntry.getDirectSuccessorByMeta("байткод").getValue(),
                        errorValue);
            else if ("ошибка в формате класса".equals(errorType))
                cfhfm.setClassFormatError(badEntry.getName(),
                        (Blob) badEntry.getDirectSuccessorByMeta("байткод").getValue(),
                        errorValue);
        }
    }
}

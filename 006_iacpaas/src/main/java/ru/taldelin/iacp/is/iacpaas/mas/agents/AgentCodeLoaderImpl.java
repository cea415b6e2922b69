/*
 * An agent that checks and loads code for another agent, through two productions that share state
 * in this agent's local inforesource. A load request brings a code blob, and AgentLoaderImpl pulls
 * the relevant entries out of it. If none are found, the sender gets a finished message at once.
 * Otherwise the sender is linked under "агент", and a verification request is built with every
 * entry. When the verification result arrives, the second production reads that link back to
 * address its reply. It then either loads the code into the agent or reports why verification
 * failed, so it depends on the first production having run.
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
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

public final class AgentCodeLoaderImpl extends Agent {
	public static final Logger L = LoggerFactory.getLogger(AgentCodeLoaderImpl.class);

	/**
	 * Holds creators for both outgoing messages a load request can end in: a verification request,
	 * or an immediate finished reply when nothing relevant is found.
	 */
	public static final class LoadAgentMessageResultCreator extends ResultCreator {
		public final VerifyCodeMessage.Creator verifyCodeResultMessage = new VerifyCodeMessage.Creator(this);
		public final CodeVerificationHasFinishedMessage.Creator codeVerificationHasFinishedResultMessage = new CodeVerificationHasFinishedMessage.Creator(this);
		public LoadAgentMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class CodeVerificationHasFinishedMessageResultCreator extends ResultCreator {
		public final CodeVerificationHasFinishedMessage.Creator codeVerificationHasFinishedResultMessage = new CodeVerificationHasFinishedMessage.Creator(this);

		public CodeVerificationHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public void runProduction(LoadAgentMessage msg, LoadAgentMessageResultCreator rc) throws PlatformException {
		IInforesourceInt agent = (IInforesourceInt) msg.getAgent();
		L.trace("Длина кодов - " + msg.getCode().getSize());
		L.trace("Начинаю вычленять подходящие имени класса entry");
		Map<String, Blob> relevantEntriesFromBlobData = new AgentLoaderImpl().getEntriesFromBlobData(agent, msg.getCode());
		// An empty map means nothing in the blob fit, so the requester gets a finished message
		// flagged as having no relevant code, and no verification is requested.
		if (relevantEntriesFromBlobData.isEmpty()) {
			CodeVerificationHasFinishedMessage cfhfm = rc.codeVerificationHasFinishedResultMessage.create(rc.getSender());
			cfhfm.setVerifiedAgent(agent);
			cfhfm.setNoRelevantCode();
		} else {
			L.trace("Есть подходящие имени класса entry - складираю их на отправку проверятору байткода от Ивана П");
			// remember the requesting agent so the verification result can be sent back to it
			local.generateFromRoot().generateULink("агент", rc.getSender().getAgentInforesource());
			VerifyCodeMessage vcm = rc.verifyCodeResultMessage.create().setAgent(agent);
			// Each extracted entry is copied into the verification request under its map key.
			for (Map.Entry<String, Blob> entry : relevantEntriesFromBlobData.entrySet()) {
				vcm.setCodeEntry(entry.getKey(), entry.getValue());
				L.trace("__entry - " + entry.getKey());
			}
		}
	}

	/**
	 * The reply goes to the agent found through the "агент / Структура агента" successor of the
	 * local root, which is the link written when the load request was handled.
	 */
	public void runProduction(CodeVerificationHasFinishedMessage msg, CodeVerificationHasFinishedMessageResultCreator rc) throws PlatformException {
		CodeVerificationHasFinishedMessage cfhfm = rc.codeVerificationHasFinishedResultMessage.create(mas.getAgentPtr(((IInforesourceInt) local).getRoot().getSuccessorByMeta("агент / Структура агента").getInforesource()));
		IInforesourceInt agent = (IInforesourceInt) msg.getVerifiedAgent();
		L.info("Агент '" + agent + "' проверен");
		cfhfm.setVerifiedAgent(agent);
		// On success, the verified entries carried by the result are loaded into the agent through
		// a new AgentLoaderImpl.
		if (msg.isSuccessful()) {
			new AgentLoaderImpl().loadCodeToAgent(agent, msg.getEntries());
		} else {
			// Only the first bad entry is reported. The error type is the name or value at the
			// meta end of its error info's first outgoing relation, and the detail is its first
			// direct successor's value, cast to String.
			IConceptInt badEntry = (IConceptInt) msg.getFirstBadEntry();
			String errorType = DataConverter.getConceptNameOrStringedValue(((IConceptInt)msg.getEntryErrorInfo(badEntry.getName())).getOutcomingRelations()[0].getMetaRelationEnd());
			String errorValue = (String) ((IConceptInt)msg.getEntryErrorInfo(badEntry.getName())).getDirectSuccessors()[0].getValue();
			// Each of the two recognised error types has its own setter, which also receives the
			// entry's "байткод" blob.
			if ("запрещенный для импорта класс".equals(errorType)) {
				cfhfm.setErrorWrongClassImport(badEntry.getName(), (Blob) badEntry.getDirectSuccessorByMeta("байткод").getValue(), errorValue);
			} else if ("ошибка в формате класса".equals(errorType)) {
				cfhfm.setClassFormatError(badEntry.getName(), (Blob) badEntry.getDirectSuccessorByMeta("байткод").getValue(), errorValue);
			}
		}
	}

	static {
		// Runs once when the class is initialised, before any instance exists, and passes this
		// class to describeAgentProductionsSimple.
		describeAgentProductionsSimple(AgentCodeLoaderImpl.class);
	}

	public AgentCodeLoaderImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}
}

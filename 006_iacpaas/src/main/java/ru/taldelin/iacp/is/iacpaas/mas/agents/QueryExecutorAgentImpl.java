/*
 * Agent that answers subnetwork generation and processing messages for the query execution
 * structure. A static initializer looks up three meta-concepts under the "запрос / выполнения /
 * выполнение" node of the queries structure inforesource. Each production compares a meta-concept
 * from the incoming message against them to pick its reply. Replies are built through the creators
 * held by the matching result-creator class. Only the result branch of generation does real work,
 * by running the query; the other branches reply with a fixed text interface.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

public final class QueryExecutorAgentImpl extends Agent {
	public static final Logger L = LoggerFactory.getLogger(QueryExecutorAgentImpl.class);

	public QueryExecutorAgentImpl(IRunningService context, IInforesource form) throws StorageException {
		super(context, form);
	}

	////////////////////////
	// DATA
	static IConceptInt PARAMETER_IR;
	/**
	 * Set once in the static initializer; if the storage lookup fails, these stay null for the
	 * life of the class.
	 */
	static IConceptInt PARAMETER_DATA;
	static IConceptInt RESULT;

	static {
		IConceptInt queryMetaC;
		try {
			// All three meta-concepts are resolved relative to this one node, so a change to the
			// structure's path names must be matched here.
			queryMetaC = IacpaasToolboxImpl.get().storage().getInforesource(Names.QUERIES_STRUCTURE_FULL_NAME).getRoot()
					.getSuccessor("запрос / выполнения / выполнение");

			PARAMETER_IR = queryMetaC.getSuccessor("фактические параметры / инфоресурсы / имя фактического параметра");
			PARAMETER_DATA = queryMetaC.getSuccessor("фактические параметры / данные / параметр");
			RESULT = queryMetaC.getSuccessor("результаты / результат");

		} catch (StorageException e) {
			// The failure is only printed, not rethrown, so the class still loads and the
			// productions run with null meta-concepts.
			e.printStackTrace();
		}

		// Outside the try block, so this runs even when the lookups above failed.
		describeAgentProductionsSimple(QueryExecutorAgentImpl.class);
	}

	////////////////////////
	// MESSAGES
	public static final class InitMessageResultCreator extends ResultCreator {
		public InitMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
		/**
		 * Bound to this result creator so that runProduction can create the reply message from it.
		 */
		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);

		public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);

		public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

	////////////////////////
	// PRODUCTIONS
	public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc) throws PlatformException {
		UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		GenerateSubnetworkReplyMessage reply = rc.generateSubnetworkReplyResultMessage.create();

		// Dispatch uses the end of the message's meta-relation as seen by this agent, and the
		// first matching branch wins.
		IConcept metaC = msg.getMetaRelation(this).getEnd();
		if (metaC.is(PARAMETER_DATA)) {
			reply.setDataWithInterface(msg, ui.text("Буду генерировать параметр"));
		} else if (metaC.is(PARAMETER_IR)) {
			reply.setDataWithInterface(msg, ui.text("Буду делать ссылку на ИР"));
		} else if (metaC.is(RESULT)) {
			try {
				// Walks up to the direct predecessor whose meta is "выполнение" and runs the query
				// on it, so the reply carries a generated concept instead of an interface.
				reply.setDataWithGeneratedConcept(msg, executeQuery(msg.getConcept()
						.getDirectPredecessorByMeta("выполнение", this), this));
			} catch (Exception ex) {
				L.error(ex.toString(), ex);
				// Any exception from the lookup or the query becomes a localized error text plus
				// the exception message, so query failures never escape this production.
				reply.setDataWithInterface(msg, ui.text($$("req_exec_err", msg.getLanguage())+": " + ex.getMessage()));
			}
		} else {
			reply.setDataWithInterface(msg, ui.text("Неизвестное метапонятие"));
		}
	}

	public void runProduction(ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
		UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		ProcessSubnetworkReplyMessage reply = rc.processSubnetworkReplyResultMessage.create();

		// Uses the concept's own meta-concept rather than a relation. There is no RESULT branch
		// here, so result concepts fall through to the unsupported reply.
		final IConcept metaC = msg.getConcept().getMetaConcept();
		if (metaC.is(PARAMETER_DATA)) {
			reply.setDataWithInterface(msg, ui.text("Буду менять значение параметра"));
		} else if (metaC.is(PARAMETER_IR)) {
			reply.setDataWithInterface(msg, ui.text("Буду менять ссылку на ИР"));
		} else {
			reply.setDataWithInterface(msg, ui.text("Неподдерживаемое метапонятие"));
		}
	}
}

/*
 * Drives a web form for uploading an agent's JAR code to the platform and showing the result of
 * checking that code. Three kinds of incoming message (UI parameters, subnetwork generation and
 * subnetwork processing) share one flow. On action "process" the agent records an in-progress
 * status, then sends a LoadAgentMessage carrying the agent inforesource and the uploaded bytes to
 * a new code-loader agent instance. It then builds a reply interface through getIF. A later
 * CodeVerificationHasFinishedMessage writes the final status into the result-of-checking concept
 * under the local root, which the "showWithResult" action reads back; that concept is the state
 * shared by all productions.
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
import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorImpl;
import ru.taldelin.iacp.is.iacpaas.mas.messages.CodeVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.LoadAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public final class AgentLoaderInterfaceControllerAgentImpl extends Agent {
	
	/**
	 * Every message logged here through L is also passed to the inherited info method, so it
	 * reaches both the slf4j log and the agent's own output.
	 */
	public static final Logger L = LoggerFactory.getLogger(AgentLoaderInterfaceControllerAgentImpl.class);
	
	static {
		// The static block ties this registration to class loading, so it runs once, before any
		// instance is constructed.
		describeAgentProductionsSimple(AgentLoaderInterfaceControllerAgentImpl.class);
	}
	
	public AgentLoaderInterfaceControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}
	
	
	/**
	 * Declares no message creators of its own, unlike the result creators below.
	 */
	public final static class InitMessageResultCreator extends ResultCreator {
		public InitMessageResultCreator(MasFacet mas, IRunningService context) throws StorageException { super(mas, context); }
	}
	
	public final static class UiParamsMessageResultCreator extends ResultCreator {
		/**
		 * Each Creator field is bound to this result creator; runProduction uses these fields to
		 * build its outgoing messages.
		 */
		public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
		public final LoadAgentMessage.Creator loadAgentResultMessage = new LoadAgentMessage.Creator(this);
		public UiParamsMessageResultCreator(MasFacet mas, IRunningService context) throws MasException { super(mas, context); }
	}
	
	public final static class CodeVerificationHasFinishedMessageResultCreator extends ResultCreator {
		public CodeVerificationHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
	}
	
	public final static class GenerateSubnetworkMessageResultCreator extends ResultCreator {
		public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);
		public final LoadAgentMessage.Creator loadAgentResultMessage = new LoadAgentMessage.Creator(this);
		public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
	}
	
	public final static class ProcessSubnetworkMessageResultCreator extends ResultCreator {
		public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);
		public final LoadAgentMessage.Creator loadAgentResultMessage = new LoadAgentMessage.Creator(this);
		public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
	}
	
	
	/**
	 * Normalises the form action, optionally starts code loading, and then fills the window from
	 * getIF.
	 */
	public void runProduction(final UiParamsMessage msg, final UiParamsMessageResultCreator resultCreator) throws PlatformException {
		
		final UiShowWindowMessage showWindowMessage = resultCreator.uiShowWindowResultMessage.create(resultCreator.getSender(), msg.getUIAbstractModel());
		final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		String solver;
		
		// The assignment inside the condition both tests for the parameter and captures the solver
		// name. When it is present, the window shows only that notice and nothing else runs.
		if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
			showWindowMessage.setInterface(
				ui.text(
						"У Вас отсутствуют запущенные сервисы для решателя \"" + solver + "\"."));
			return;
		}
		
		
		// Assumes the running service has at least one output; the first one is taken as the agent
		// inforesource being edited.
		final IInforesourceGenerator agentIr = runningService.getService().getOutputs()[0];

		// The action defaults to "showInterface". "submit" and the redraw word are folded into it
		// case-insensitively, so "SUBMIT" also gives showInterface.
		String action = msg.getParam("action", "showInterface");
		if ( "submit".equalsIgnoreCase(action) )
			action = "showInterface";
		if ( "перерисовать".equalsIgnoreCase(action) )
			action = "showInterface";

		// This comparison is case-sensitive, unlike the two above.
		if ( "process".equals(action) ) {
			final UiParamsMessage.File file = msg.getFile("jar");
			L.info("Загружен файл: " + file.name);
			info("Загружен файл: " + file.name);
			// The status is written before the load request is sent. If "showWithResult" is asked
			// for before checking ends, getIF finds no checked child and shows this status name as
			// the text.
			setVerifiedAgentStatus("выполняется загрузка и проверка кода", null);
			// The load message goes to a fresh instance created from the code-loader path. It
			// carries the generator of the agent inforesource and the raw bytes of the uploaded
			// "jar" file.
			resultCreator.loadAgentResultMessage.create(createAgentInstance(
					Pathes.join(	
							"Платформа IACPaaS",
							"Разработка программных ЕХ",
							"Загрузчик кода")))
					.setAgent(agentIr)
					.setCode(file.data);
		}
		// After an upload the action is still "process", which getIF matches to neither branch, so
		// the window shows empty text.
		showWindowMessage.setInterface(
				getIF(ui, action, runningService.getService().getOutputs()[0], msg.getAllParams()));
		
	}
	
	/**
	 * Same upload flow as above, but the agent inforesource is obtained from the message's concept
	 * through getGenerator(this). No action folding is done, so "submit" gets empty text from
	 * getIF.
	 */
	public void runProduction(final GenerateSubnetworkMessage msg, final GenerateSubnetworkMessageResultCreator resultCreator) throws PlatformException {
		
		String action = msg.getParam("action", "showInterface");
		final IInforesourceGenerator agentIr = msg.getConcept().getInforesource().getGenerator(this);
		
		if ( "process".equals(action) ) {
			final UiParamsMessage.File file = msg.getFile("jar");
			L.info("Загружен файл: " + file.name);
			info("Загружен файл: " + file.name);
			setVerifiedAgentStatus("выполняется загрузка и проверка кода", null);
			resultCreator.loadAgentResultMessage.create(createAgentInstance(
					Pathes.join(	
							"Платформа IACPaaS",
							"Разработка программных ЕХ",
							"Загрузчик кода")))
					.setAgent(agentIr)
					.setCode(file.data);
		}
		
		resultCreator.generateSubnetworkReplyResultMessage.create().setDataWithInterface(
				msg, 
				getIF(new UiBuildHelper(msg.getUIAbstractModel()), action, agentIr, msg.getAllParams()));
		
	}
	
	/**
	 * The upload branch runs whenever the action is "process", whether or not the message is a
	 * modification. Only the reply content depends on isModification.
	 */
	public void runProduction(final ProcessSubnetworkMessage msg, final ProcessSubnetworkMessageResultCreator resultCreator) throws PlatformException {
		
		String action = msg.getParam("action", "showInterface");
		final IInforesourceGenerator agentIr = msg.getConcept().getInforesource().getGenerator(this);
		
		if ( "process".equals(action) ) {
			final UiParamsMessage.File file = msg.getFile("jar");
			L.info("Загружен файл: " + file.name);
			info("Загружен файл: " + file.name);
			setVerifiedAgentStatus("выполняется загрузка и проверка кода", null);
			resultCreator.loadAgentResultMessage.create(createAgentInstance(
					Pathes.join(	
							"Платформа IACPaaS",
							"Разработка программных ЕХ",
							"Загрузчик кода")))
					.setAgent(agentIr)
					.setCode(file.data);
		}
		
		final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		// The full form is returned only for a modification; otherwise the reply is a fixed notice
		// that upload and checking are available while editing or generating this concept.
		if ( msg.isModification() )
			resultCreator.processSubnetworkReplyResultMessage.create().setDataWithInterface(
					msg, 
					getIF(ui, action, agentIr, msg.getAllParams()));
		else
			resultCreator.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, 
					ui.text(
						"При редактировании или порождении данного понятия доступны загрузка байт-кода агента и шаблонов сообщений на платформу и его проверка"));
	}
	
	
	/**
	 * Turns the verification outcome into a readable message. On failure it takes the first bad
	 * entry, follows its "результат/ошибка" successor, and shows the name or value of that node's
	 * first direct successor, so at least one successor there is assumed.
	 */
	public void runProduction(final CodeVerificationHasFinishedMessage msg, final CodeVerificationHasFinishedMessageResultCreator resultCreator) throws PlatformException {
		final IInforesource verifiedAgent = msg.getVerifiedAgent();
		L.info("Агент " + verifiedAgent + " проверен");
		info("Агент " + verifiedAgent + " проверен");
		String checkingResultMessage;
		if ( msg.isSuccessful() )
			checkingResultMessage = "Агент \"" + verifiedAgent.getName() + "\" успешно проверен";
		else
			checkingResultMessage = "При проверке кода агента обнаружена ошибка: "
					+ ConceptAndAttrUtils.getConceptNameOrStringedValue(
							((IConceptInt) msg.getFirstBadEntry()).getSuccessor("результат/ошибка").getDirectSuccessors()[0]);
		L.info("Результат проверки агента " + verifiedAgent + ": " + checkingResultMessage);
		info("Результат проверки агента " + verifiedAgent + ": " + checkingResultMessage);
		
		// Writing the "проверен" status with the message is what lets getIF's "showWithResult"
		// branch read it from "проверен/результат проверки".
		setVerifiedAgentStatus("проверен", checkingResultMessage);
	}


	/**
	 * Finds the result concept under the local root by meta, creating it on first use. It then
	 * deletes all of that concept's outgoing relations, so after the call exactly one status child
	 * exists. Example: ("проверен", msg) gives result → проверен → результат проверки = msg. Any
	 * other status, or a null message, gives just a child named by status.
	 */
	private void setVerifiedAgentStatus(final String status, final String checkingResultMessage) throws StorageException {
		IConceptGenerator resultConcept = (IConceptGenerator) ((IConceptInt) local.generateFromRoot()).getSuccessorByMeta("результат проверки агента");
		if ( resultConcept == null ) {
			resultConcept = local.generateFromRoot().generateCopy("результат проверки агента");
		}
		for ( IRelation rel : ((IConceptInt) resultConcept).getOutcomingRelations() )
			rel.delete(this);
		IConceptGenerator statusConcept = resultConcept.generateCopy(status);
		if ( "проверен".equals(status) && checkingResultMessage != null )
			statusConcept.generateWithValue("результат проверки", checkingResultMessage);
	}


	/**
	 * Returns one of three things: the form plus the stored result ("showWithResult"), the form or
	 * a completeness complaint ("showInterface"), or empty text for any other action.
	 */
	private IConcept getIF(final UiBuildHelper ui, String action, IInforesourceGenerator agentIr, Map<String, Object> formParams) throws StorageException, UiException {
		
		
		if ( "showWithResult".equals(action) ) {
			// Relies on setVerifiedAgentStatus having created the result concept earlier; it does
			// so in every showInterface or process request.
			final IConceptInt result = ((IConceptInt) local.generateFromRoot()).getSuccessorByMeta("результат проверки агента");
			String strMessage;
			// A checked child means verification finished and carries the stored message.
			// Otherwise the only child is an interim status, and its name is shown.
			if ( result.getDirectSuccessor("проверен") != null )
				strMessage = (String) result.getSuccessorByMeta("проверен/результат проверки").getValue();
			else
				strMessage = String.valueOf(ConceptAndAttrUtils.getConceptNameOrStringedValue(result.getDirectSuccessors()[0]));
			return ui.paragraphs(
					getInterface(ui, agentIr),
					ui.text(strMessage));
		}
		
		// Opening the form resets the stored status to "no file given", so an earlier check result
		// is cleared.
		if ( "showInterface".equals(action) )
			try {
				setVerifiedAgentStatus("файл с кодом не указан", null);
				// A null return means the agent inforesource is complete and the upload form can
				// be shown; any returned string is shown instead of the form.
				final String agentInforesourceComletenessStatus = new AgentGeneratorImpl().checkAgentInforesourceComleteness((IInforesourceInt) agentIr);
				IConcept iface;
				if ( null == agentInforesourceComletenessStatus )
					iface = getInterface(ui, agentIr);
				else
					iface = ui.text(agentInforesourceComletenessStatus);
				return iface;
			} catch (final Exception ex) {
				return ui.text(ex.getMessage());
			}

		return ui.text("");
	}
	
	
	/**
	 * Builds the upload form: the inforesource's full name, the stored internal-name value, an
	 * upload control named "jar", and a button for "showWithResult". Submitting the upload sends
	 * action=process, which is what triggers the loading branch in runProduction.
	 */
	private IConcept getInterface(final UiBuildHelper ui, final IInforesource agent) throws StorageException, UiException {
		return ui.paragraphs(
				ui.sec(
						ui.klass("code-loader-header", ui.sec(ui.text("Информационный ресурс агента: "))),
						ui.text(InforesourcePathes.getInforesourceFullName(agent))),
				ui.sec(
						ui.klass("code-loader-header", ui.sec(ui.text("Внутреннее имя агента: "))),
						ui.text(((IInforesourceInt) agent).getSuccessorByMeta("внутреннее имя").getValue())),
				ui.klass("code-loader-header", ui.sec(ui.text("Выберите JAR для загрузки кода агента на сервер: "))),
				ui.upload("jar", "Загрузить", ui.params("action", "process")),
				ui.klass("code-loader-header", ui.sec(ui.text("Результат загрузки кода агента: "))),
				ui.button("Посмотреть", "showWithResult")
				);
	}
	
}

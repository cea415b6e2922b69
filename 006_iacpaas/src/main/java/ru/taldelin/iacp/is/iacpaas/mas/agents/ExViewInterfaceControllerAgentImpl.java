/*
 * Handles the user-interface requests of an inforesource editor and viewer agent, with one
 * runProduction overload per incoming message type. The UiParamsMessage production picks a process
 * by the "act"/"action" parameter, or starts external agents. Each process production changes the
 * navigation state held in inherited fields and in the local history inforesource `local`
 * (unfolded concepts, current state, menu, search, quotas, view lists). Most of them then call
 * goToNavigation, and the navigation production renders the JSON window. External-agent replies
 * reach the ShowSubnetworkReplyMessage production, which attaches their interfaces and resumes
 * navigation only when decreaseExternalCallsCount returns true. The download productions either
 * redirect to the service's "Download" page or write an export or BLOB into an attachment stream.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessBackToStateMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessDownloadFileMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessDownloadOperationsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessFoldMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessLongCalcMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessMakeCurrentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessNavigationMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessQuotaMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSearchMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSelectMenuItemMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessShowAsStructureMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessShowAsTextMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessShowInfoMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessStartDownloadBlobMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessStartExportToJsonMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessStartExportToTextMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSwitchChildrenGroupMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSwitchModeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessUnfoldMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowIntMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelperJSON;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterJSON;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterTPIR;

/**
 * Each overload's first parameter selects the message it handles, and rc creates the reply
 * messages. Shared state (ui, uij, currentState, currentConcept, processedInforesource and the
 * unfolded lists) lives in the inherited helper classes and is rebuilt or reread by each
 * production.
 */
public class ExViewInterfaceControllerAgentImpl extends EditViewHelper_Act {

	public static final Logger L = LoggerFactory.getLogger(ExViewInterfaceControllerAgentImpl.class);
	
	static {
		// Runs once at class load, passing this class to describeAgentProductionsSimple before any
		// instance exists.
		describeAgentProductionsSimple(ExViewInterfaceControllerAgentImpl.class);
	}

	public ExViewInterfaceControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
		// Each agent instance starts with its own empty list, which it then fills from the
		// inherited unfolding logic.
		unfoldedConceptsIds = new ArrayList<>();
	}

	
	public void runProduction(UiParamsMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc)
			throws PlatformException {
		IInforesource irUI = msg.getUIAbstractModel();
		// The UI model is stored first so that later productions can rebuild their helpers with
		// loadUIAbstractModel instead of getting the model from the message.
		saveUIAbstractModel(irUI);
		uij = new UiBuildHelperJSON();
		ui = new UiBuildHelper(irUI);
		String solver;
		// When this parameter is present, the request only shows a notice naming the solver and
		// stops, so no process is dispatched.
		if((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
			new UiShowWindowIntMessage(
					rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel())
					.getInforesource(), mas)
			.setInterface(uij.jtext("У Вас отсутствуют запущенные сервисы для решателя '" + solver + "'."));
			return;
		}
		String action;
		// "act" takes priority over "action"; for example act=fold with action=nav gives "fold".
		if((action = msg.getParam("act")) == null) action = msg.getParam("action");
		if(action == null) action = "nav"; // переход к навигации по умолчанию
		// The aliases all collapse to "nav", so actions.get below receives the navigation key for
		// plain form submits and show requests.
		if(ParamChecker.equalsToSome(action, "submit", "raw", "show", "навигация")) action = "nav";
		String actionForExternalAgent = msg.getParam("actionForExternalAgent", "none");
		// An external-agent request is honoured unless the action itself is "ced" or "cgen"; in
		// that case the normal dispatch in the else branch runs instead.
		if(ParamChecker.equalsToSome(actionForExternalAgent, "generate", "edit", "view") && 
				!ParamChecker.equalsToSome(action, "ced", "cgen")) {
			if(currentState == null) currentState = getCurrentState();
			// "generate" and "edit" call agents for both generations and edited concepts, while
			// "view" calls them only for the unfolded concepts.
			if(!"view".equals(actionForExternalAgent)) {
				callExternalAgents(currentState, "порождения", true, false, msg, rc);
				callExternalAgents(currentState, "редактируемые понятия", false, true, msg, rc);
			} else {
				callExternalAgents(currentState, "развернутые понятия", false, false, msg, rc);
			}
		} else {
			// For "long" the check status is cleared and a navigation process is declared first;
			// the "long" process declared below then runs the check, whose own production does not
			// call goToNavigation.
			if("long".equals(action)) {
				setCheckContextStatus("");
				IweProcessNavigationMessage msgN = ((IweProcessNavigationMessage) rc.processResultMessage.create(self(), actions.get("nav")) // продолжение работы происходит здесь - объявляем следующий исполняемый процесс
						.setSender(rc.getSender())
						.setParams(msg)
						.setCurrentLanguage(msg.getLanguage())
						.setFiles(msg));
				setDoNotScroll();
			}
			// The process is chosen through the actions map keyed by the normalised action name.
			rc.processResultMessage.create(self(), actions.get(action)) // продолжение работы происходит здесь - объявляем исполняемый процесс
					.setSender(rc.getSender())
					.setParams(msg)
					.setCurrentLanguage(msg.getLanguage())
					.setFiles(msg);
		}
	}
	
	public void runProduction(IweProcessNavigationMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		uij = new UiBuildHelperJSON();
		ui = new UiBuildHelper(loadUIAbstractModel());
		// prepareForNavigation returns a head concept; a non-null head is one of the two triggers
		// for auto-generation below.
		IConcept head = prepareForNavigation(msg, rc, false);
		boolean unfoldedHashed = false;
		isLinkMode = isLinkMode();
		// Auto-generation needs the feature flag and either autoGenerate=true (set by the unfold
		// production) or a head concept. The unfolded concepts are hashed first, and the flag
		// keeps that step from running again further down.
		if(isAutoGenerationEnabled && ("true".equals(msg.getParam("autoGenerate", "false")) || head != null)) {
			hashUnfoldedConcepts(currentState);
			unfoldedHashed = true;
			IConceptInt fromConcept = getMarkedAsLastConcept();
			Map<Long, IConcept> autoGeneratedConcepts;
			try {
				autoGeneratedConcepts = performAutoGeneration(msg, rc, fromConcept);
			} catch(StorageException ex) {
				processedInforesource.removeOrphanConcepts();
				autoGeneratedConcepts = performAutoGeneration(msg, rc, fromConcept);
			}
			// ADD CREATOR AND MODIFIER OF THE AUTO-GENERATED CONCEPTS
			addCreatorAndModifier(autoGeneratedConcepts.values());
		}
		// The view is read-only when the current concept belongs to an inforesource other than the
		// one being processed.
		boolean isViewOnly = !processedInforesource.is(currentConcept.getInforesource());
		// This marker is set by the show-info production; while it is present, the external agents
		// are not called, so the info view is rendered directly.
		IConceptInt showInfoConcept = currentState.getDirectSuccessor("показать информацию о понятии");
		if(currentState == null) currentState = getCurrentState();
		boolean hasExecutingCallsToAgents = false;
		String callExternalAgents;
		// The default differs by mode: "show" when viewing, "true" when editing, which also calls
		// the generation and edit agents.
		if(isViewOnly) {
			callExternalAgents = msg.getParam("callExternalAgents", "show");
		} else {
			callExternalAgents = msg.getParam("callExternalAgents", "true");
			// In edit mode with lookup tables, outside link mode and without a show-info request,
			// agents are called for generations and edited concepts. If none of them is still
			// executing, the code falls through to the "show" pass.
			if(hasLookupTables && !isLinkMode && showInfoConcept == null && "true".equals(callExternalAgents)) {
				new UiParamsIntMessage(msg.getInforesource(), mas).removeParam("action");
				callExternalAgents(currentState, "порождения", true, false, msg, rc);
				callExternalAgents(currentState, "редактируемые понятия", false, true, msg, rc);
				IConcept callToAgentCount = currentState.getDirectSuccessorByMeta("количество выполняемых обращений к агенту");
				if(callToAgentCount != null) {
					// The counter concept holds a Long; a value above zero means replies are
					// pending, and the window is then not built in this call.
					hasExecutingCallsToAgents = (Long) callToAgentCount.getValue() > 0;
				}
				if(!hasExecutingCallsToAgents) {
					// Switching to "show" lets the next block run the view-agent pass in the same
					// request.
					callExternalAgents = "show";
				}
			}
		}
		// The view pass over unfolded concepts runs only when no earlier call is pending and the
		// same lookup-table, link-mode and show-info conditions hold.
		if(!hasExecutingCallsToAgents && hasLookupTables && !isLinkMode && showInfoConcept == null && "show".equals(callExternalAgents)) {
			new UiParamsIntMessage(msg.getInforesource(), mas).removeParam("action");
			callExternalAgents(currentState, "развернутые понятия", false, false, msg, rc);
			IConcept callToAgentCount = currentState.getDirectSuccessorByMeta("количество выполняемых обращений к агенту");
			if(callToAgentCount != null) {
				hasExecutingCallsToAgents = (Long) callToAgentCount.getValue() > 0;
			}
		}
		// When agent calls are pending, nothing is sent here. The window is produced later, when
		// the reply production calls goToNavigation after its counter decrease returns true.
		if(!hasExecutingCallsToAgents) {
			IRelationInt currentRelation = null;
			Long inRelToCurrConcept;
			// Finds the incoming relation whose id matches the stored one; currentRelation stays
			// null when no id is stored or none matches.
			if(null != (inRelToCurrConcept = getInRelationToCurrentConcept())) {
				for(IRelationInt r : currentConcept.getIncomingRelations()) {
					if(r.is(inRelToCurrConcept.longValue())) {
						currentRelation = r;
						break;
					}
				}
			}
			IConcept user = ((IRunningServiceInt) runningService).getUser();
			// The owner of the processed inforesource, or a user whose name is "1", gets the full
			// menu; isEnforceEditMode grants the same.
			boolean isLaunchedByOwnerOrWikiSysop = user.is(IacpaasToolboxImpl.get().fund().getInforesourceOwner(processedInforesource)) ||
							"1".equals(user.getName())
							;
			if(!unfoldedHashed) hashUnfoldedConcepts(currentState);
			// Three blocks are built: the menu (omitted in link mode), the form for the current
			// concept, and the symbol links, which appear only when editing outside link and
			// read-only mode in an IWE/IWV service.
			Json p = uij.jblocks(
				// блок для меню
				!isLinkMode ? 
						getMenu(isLaunchedByOwnerOrWikiSysop || isEnforceEditMode, isViewOnly) : 
						null,
				// блок для значения текущего понятия
				generateFormForConcept(currentConcept, currentRelation, getCurrentMetaConcept(), true, isViewOnly, null, showInfoConcept),
				// блок для математических символов и специальных символов
				!isViewOnly && !isLinkMode && !isReadOnlyMode && isIweIwvService() ? uij.jblocks(
						uij.jextlink($$.$$("iwe_math_symbols"), null, "http://sites.psu.edu/symbolcodes/accents/math/mathchart/"),
						uij.jextlink($$.$$("iwe_other_symbols"), null, "https://www.w3schools.com/charsets/")
						) : null
				);
			// The logged figure is the helper's element count plus one.
			L.info("***************** ИНТЕРФЕЙС JSON: ЭЛЕМЕНТЫ - " + (uij.getElementCount() + 1) + " *****************");
			// Cleared after rendering, so concepts generated in this request are not listed again
			// in the next one.
			clearAutoGeneratedList();
			new UiShowWindowIntMessage(
					rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel())
					.getInforesource(), mas)
					.setInterface(p);
		}
	}
	
	public void runProduction(IweProcessUnfoldMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		// An invalid concept or non-existing relation skips all changes, but navigation still
		// runs.
		IConceptInt concept = msg.getParamConcept();
		long rid = msg.getParamRelationId();
		if(concept != null && ConceptAndAttrUtils.exists(rid)) {
			// Mode "funf" unfolds the concept together with all its subconcepts, and the ids
			// already unfolded are collected so they are not added twice.
			if("funf".equals(msg.getParam("mode", ""))) {
				// This local list shadows the field of the same name and is filled fresh from the
				// state on every call.
				List<Long> unfoldedConceptsIds = new ArrayList<>();
				List<IConceptInt> badUndfoldings = new ArrayList<>();
				// Entries under "развернутые понятия" without a "Язык ИРУО" successor are
				// collected and deleted, so only usable entries feed the id list.
				for(IConceptInt c: getCurrentState().getDirectSuccessor("развернутые понятия").getDirectSuccessors()) {
					IConceptInt subConcept;
					if((subConcept = c.getDirectSuccessorByMeta("Язык ИРУО")) != null) { 
						unfoldedConceptsIds.add(subConcept.getId());
					} else {
						badUndfoldings.add(c);
					}
				}
				for(IConceptInt c: badUndfoldings) c.delete();
				addToUnfoldedWithAllSubconcepts(concept, rid, concept, unfoldedConceptsIds);
			} else {
				addToUnfolded(concept, rid, true);
			}
			saveLastConceptAndRel(concept, rid, true);
			// Makes the navigation production run auto-generation for the newly unfolded subtree.
			msg.addParam("autoGenerate", "true");
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessFoldMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IConceptInt concept = msg.getParamConcept();
		long rid = msg.getParamRelationId();
		// Folding also accepts a missing relation when the concept is the current concept, since
		// the current concept may have no incoming relation.
		if(concept != null && (ConceptAndAttrUtils.exists(rid) || concept.is(getCurrentConcept()))) {
			// Mode "ffld" folds the concept and all unfolded subconcepts. The entries are keyed by
			// (concept id, relation id taken from the "отношение" value), and entries that lack
			// "Язык ИРУО" are deleted first.
			if("ffld".equals(msg.getParam("mode", ""))) {
				Map<ConceptsPair, IConceptInt> hashedUnfolds = new HashMap<>();
				List<IConceptInt> badUndfoldings = new ArrayList<>();
				for(IConceptInt c: getCurrentState().getDirectSuccessor("развернутые понятия").getDirectSuccessors()) {
					IConceptInt subConcept;
					if((subConcept = c.getDirectSuccessorByMeta("Язык ИРУО")) != null) { 
						hashedUnfolds.put(new ConceptsPair(subConcept.getId(), (Long) c.getDirectSuccessorByMeta("отношение").getValue()), c);
					} else {
						badUndfoldings.add(c);
					}
				}
				for(IConceptInt c: badUndfoldings) c.delete();
				removeFromUnfoldedWithAllSubconcepts(concept, rid, hashedUnfolds);
			} else if("fdsc".equals(msg.getParam("mode", ""))) {
				IRelationInt[] outRelations = concept.getOutcomingRelations();
				if(outRelations.length > 100) {
					// The group is read from the concept's unfolded entry, and when "группа" is
					// absent the group is 1.
					IConceptInt groupNumberC = ((IConceptInt) findInUnfolded(concept, rid)).getDirectSuccessorByMeta("группа");
					int groupNumber = 1;
					if(null != groupNumberC) {
						groupNumber = ((Long) groupNumberC.getValue()).intValue();
					}
					// For example, 250 relations give ceil(2.5) = 3 groups. A stored group of 5 is
					// clamped to 3, so the range copied is 200..250; group 1 gives 0..100.
					int maxGroupNumber = ((Double) Math.ceil(outRelations.length / (double) 100)).intValue();
					if(groupNumber > maxGroupNumber) groupNumber = maxGroupNumber;
					int lastOutRelNumber = 100 * groupNumber;
					if(lastOutRelNumber > outRelations.length) lastOutRelNumber = outRelations.length;
					outRelations = Arrays.copyOfRange(outRelations, 100 * (groupNumber - 1), lastOutRelNumber);
				}
				for(IRelationInt r :outRelations) {
					removeFromUnfolded(r.getEnd(), r.getId());
				}
			} else {
				removeFromUnfolded(concept, rid);
			}
			saveLastConceptAndRel(concept, rid, true);
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessSwitchChildrenGroupMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IConceptInt concept = msg.getParamConcept();
		long rid = msg.getParamRelationId();
		// A relation id of 0 is accepted here, along with any existing relation.
		if(concept != null && (rid == 0 || ConceptAndAttrUtils.exists(rid))) {
			// The "group" parameter defaults to 1 and selects which block of 100 children the
			// unfolded entry shows.
			switchChildrenGroupInUnfolded(findInUnfolded(concept, rid), Long.parseLong(msg.getParam("group", "1")));
			saveLastConceptAndRel(concept, rid, true);
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessMakeCurrentMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IConceptInt concept = msg.getParamConcept();
		long rid = msg.getParamRelationId();
		IConceptInt metaConcept = msg.getParamMetaconcept();
		// A new state is entered only when a metaconcept is given and the relation is 0 or exists.
		if(concept != null && (rid == 0 || ConceptAndAttrUtils.exists(rid)) && metaConcept != null) {
			switchToNewState(concept, rid, metaConcept);
			saveLastConceptAndRel(concept, rid, true);
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessBackToStateMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		// Returns to an earlier navigation state identified by the numeric "stateId" parameter,
		// then renders.
		backToState(Long.parseLong(msg.getParam("stateId")));
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessStartDownloadBlobMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesource irUI = loadUIAbstractModel();
		ui = new UiBuildHelper(irUI);
		// Only redirects to the service's Download page with the concept id; the BLOB itself is
		// written when that page's request arrives.
		rc.uiShowWindowResultMessage.create(msg.getSender(), irUI).setInterface(ui.goToPage(runningService, getServicePage() + "Download", ui.params("cId", msg.getParamConceptId())));
	}

	public void runProduction(IweProcessStartExportToTextMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesource irUI = loadUIAbstractModel();
		ui = new UiBuildHelper(irUI);
		// Passes the processed inforesource's code as "irid" with format "ir", the parameters the
		// download-file production reads to run the text exporter.
		rc.uiShowWindowResultMessage.create(msg.getSender(), irUI).setInterface(ui.goToPage(runningService, getServicePage() + "Download", ui.params("irid", getProcessedInforesource().getCode(), "targetFormat", "ir")));
	}

	public void runProduction(IweProcessStartExportToJsonMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesource irUI = loadUIAbstractModel();
		ui = new UiBuildHelper(irUI);
		// Same as the text export, with format "json" and a "json_type" that defaults to
		// "universal".
		rc.uiShowWindowResultMessage.create(msg.getSender(), irUI).setInterface(ui.goToPage(runningService, getServicePage() + "Download", 
				ui.params("irid", getProcessedInforesource().getCode(), "targetFormat", "json", 
						"json_type", msg.getParam("json_type", "universal"))));
	}

	public void runProduction(IweProcessDownloadFileMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesource irUI = loadUIAbstractModel();
		ui = new UiBuildHelper(irUI);
		((IInforesourceInt) irUI).setSizeQuotaFactor((byte) -1);
		StorageFacet storage = IacpaasToolboxImpl.get().storage();
		long conceptId = msg.getParamConceptId();
		IConcept ie;
		// A concept id of 0 means a whole-inforesource export chosen by "irid"; any other id names
		// a BLOB concept.
		if(conceptId == 0) {
			String inforesourceIdStr;
			if((inforesourceIdStr = msg.getParam("irid")) != null) {
				try {
					// The "irid" value is converted through switchCode; the result must be the
					// processed inforesource, otherwise the failure path below redirects instead
					// of exporting.
					IInforesourceInt processedInforesource = storage.getInforesource(storage.switchCode(Long.parseLong(inforesourceIdStr)));
					if(!processedInforesource.is(getProcessedInforesource())) throw new StorageException("получен идентификатор инфоресурса, не совпадающего с обрабатываемым"); 
					String targetFormat = msg.getParam("targetFormat", "");
					if(!ParamChecker.equalsToSome(targetFormat, "ir", "json", "zip")) throw new StorageException("неизвестный формат вывода в файл (1)");
					String irName = processedInforesource.getName().trim();
					// For json the JSON type goes into the extension: json_type=universal gives
					// ".universal.json", and a missing type gives ".meta.json"; ir and zip give
					// ".ir" and ".zip".
					String extension = ("json".equals(targetFormat) ? "." + msg.getParam("json_type", "meta") : "") + "." + targetFormat;
					// The name is cut to 255 minus the extension, first in characters and then one
					// character at a time until its UTF-8 size fits. For example, 200 Cyrillic
					// characters (400 bytes) with ".ir" are cut to 126 characters, which is 252
					// bytes.
					int maxNameLength = 255 - extension.length();
					if(irName.length() > maxNameLength) irName = irName.substring(0, maxNameLength);
					while(irName.getBytes(StandardCharsets.UTF_8).length > maxNameLength) {
						irName = irName.substring(0, irName.length() - 1);
					}
					ie = ui.attachment(irName + extension); 
					OutputStream os;
					// Only zip output wraps the attachment stream, and exportCodesToZipStream
					// receives it cast back to ZipOutputStream.
					if("zip".equals(targetFormat)) {
						os = new ZipOutputStream(ui.attachmentStream(ie));
					} else {
						os = ui.attachmentStream(ie);
					}
					try {
						switch(targetFormat) {
							case "ir":
								new InforesourceExporterTPIR().exportInforesource(os, processedInforesource);
								break;
							case "json":
								new InforesourceExporterJSON().exportInforesource(
										os, 
										processedInforesource, 
										JSONFormat.getJSONFormatByString(msg.getParam("json_type")),
										((IRunningServiceInt) runningService).getUser());
								break;
							case "zip":
								exportCodesToZipStream((ZipOutputStream) os, processedInforesource);
								break;
							default:
								throw new StorageException("неизвестный формат вывода в файл (2)");
						}
					} catch(OutOfMemoryError er) {
						L.error(er.getMessage());
						throw new StorageException(er);
					} finally {
						// The stream is closed whatever happens, which for zip also finishes the
						// archive; an IOException on close is ignored.
						try {
							os.close();
							L.debug("Закрыт выходной поток");
						} catch (IOException e) { }
					}
				} catch(StorageException ex) {
					// Any storage failure sends the user back to the service page, and the reason
					// is only logged.
					ie = ui.goToPage(runningService, getServicePage(), ui.params());
					L.error("Редактор не смог подготовить файл! Возникла ошибка: " + ex.getMessage());
				}
			} else {
				ie = ui.goToPage(runningService, getServicePage(), ui.params());
			}
		} else {
			try {
				IConceptInt blobConcept = storage.getConcept(conceptId);
				// The BLOB concept must belong to the processed inforesource, and the attachment
				// takes the file name stored in the Blob.
				if(!blobConcept.getInforesource().is(getProcessedInforesource())) throw new StorageException("получен идентификатор понятия, не принадлежащего обрабатываемому инфоресурсу");
				String fileName = ((Blob) blobConcept.getValue()).getName(); 
				ie = ui.attachment(fileName);
				try {
					((Blob) blobConcept.getValue()).writeToStream(ui.attachmentStream(ie), true);
				} catch(IOException e) {
					throw new StorageException(e);
				}
			} catch(NumberFormatException | StorageException ex) {
				ie = ui.goToPage(runningService, getServicePage(), ui.params());
				L.error("Редактор не смог выдать БЛОБ-значение! Возникла ошибка: " + ex.getMessage());
			}
		}
		// The reply carries either the attachment or a redirect, addressed to the message sender.
		rc.uiShowWindowResultMessage.create(msg.getSender(), irUI).setInterface(ie);
	}

	public void runProduction(IweProcessDownloadOperationsMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesource irUI = loadUIAbstractModel();
		ui = new UiBuildHelper(irUI);
		// Unlike the other start-download productions, this one addresses the window to
		// getUiView() and requests the zip format.
		rc.uiShowWindowResultMessage.create(getUiView(), irUI).setInterface(ui.goToPage(runningService, getServicePage() + "Download", ui.params("irid", getProcessedInforesource().getCode(), "targetFormat", "zip")));
	}

	
	public void runProduction(IweProcessSelectMenuItemMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		// A missing "menu" parameter means "выкл".
		String newMenuItem = msg.getParam("menu", "выкл");
		IConceptInt menu = ((IInforesourceInt) local).getRoot().getDirectSuccessor("меню");
		if(menu != null) {
			String prevMenuValue = (String) menu.getSingleDirectSuccessor().getValue();
			// Choosing the item that is already active toggles the menu off; for example, clicking
			// the open item X again stores "выкл".
			if(prevMenuValue.equals(newMenuItem)) newMenuItem = "выкл";
			// The "меню" concept is always removed and regenerated with a single child, so only
			// one item is stored at a time.
			menu.delete();
		}
		local.generateFromRoot().generateCopy("меню").generateCopy(newMenuItem);
		setDoNotScroll();
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessShowInfoMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IConcept concept = msg.getParamConcept();
		if(concept != null) {
			// проверить доступ к инфоресурсу понятия (line)
			IInforesourceInt line = getProcessedInforesource();
			IInforesource conceptIr = concept.getInforesource();
			IConceptInt user = ((IRunningServiceInt) runningService).getUser();
			// Info is allowed when the concept is in the processed inforesource or the user may
			// view its inforesource. Otherwise the beginning of the given relation is checked the
			// same way.
			boolean allowshowInfo = conceptIr.is(line) || canUserViewInforesourceInfo(conceptIr, user);
			IRelationInt relation = msg.getParamRelation();
			if(!allowshowInfo && relation != null) {
				IConcept rBeg = relation.getBegin();
				IInforesource rBegIr = rBeg.getInforesource();
				allowshowInfo = rBegIr.is(line) || canUserViewInforesourceInfo(rBegIr, user);
			}
			long relId = msg.getParamRelationId();
			IConcept metaConcept = null;
			boolean switchToNewState = true;
			// With a relation id, the metaconcept is the relation's meta end, and a missing
			// relation cancels the state switch. Without one, the root of the concept's
			// meta-inforesource is used.
			if(relId != 0) {
				if(relation != null) metaConcept = relation.getMetaRelationEnd();
				else switchToNewState = false;
			} else {
				metaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
			}
			if(allowshowInfo && switchToNewState) {
				switchToNewState(concept, relId, metaConcept);
				IConceptInt state = getCurrentState();
				// The marker is added only once per state; navigation reads it to skip the
				// external agents. "gen"=true adds a child limiting the view to generated
				// relations.
				if(!state.hasDirectSuccessorWithNameOrValue("показать информацию о понятии")) {
					// генерация понятия "показать информацию о понятии"
					IConceptGenerator showInfo = state.getGenerator().generateCopy("показать информацию о понятии");
					if("true".equals(msg.getParam("gen"))) showInfo.generateCopy("только порожденные отношения");
				}
			}
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessSearchMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		// Search criteria and position are kept under "search" in the local history, so next and
		// previous steps can reuse them.
		IConceptGenerator localG = ((IConceptInt) local.getRoot(this)).getGenerator(); // подключаемся к рантайм-понятию локальной истории
		IConceptInt searchC = ((IConceptInt) localG).getDirectSuccessor("search");
		String searchData;
		String searchDataMeta;
		boolean findComments;
		boolean findExact;
		boolean findExactMeta;
		boolean findUnique;
		String valNumParam = msg.getParam("valNum", "");
		// A non-empty "valNum" (a next/previous step) reloads the stored criteria. Otherwise they
		// come from the form, where checkboxes count only when their value is "on".
		if(!"".equals(valNumParam)) {
			searchData = (String) searchC.getDirectSuccessorByMeta("data").getValue();
			searchDataMeta = (String) searchC.getDirectSuccessorByMeta("datm").getValue();
			findComments = (Boolean) searchC.getDirectSuccessorByMeta("comm").getValue();
			findExact = (Boolean) searchC.getDirectSuccessorByMeta("xact").getValue();
			findExactMeta = (Boolean) searchC.getDirectSuccessorByMeta("xctm").getValue();
			findUnique = (Boolean) searchC.getDirectSuccessorByMeta("uniq").getValue();
		} else {
			searchData = msg.getParam("srch", "");
			searchDataMeta = msg.getParam("srcm", "");
			String commentsParam = msg.getParam("comm", "off");
			String exactParam = msg.getParam("xact", "off");
			String exactMetaParam = msg.getParam("xctm", "off");
			String uniqueParam = msg.getParam("uniq", "off");
			findComments = "on".equals(commentsParam);
			findExact = "on".equals(exactParam);
			findExactMeta = "on".equals(exactMetaParam);
			findUnique = "on".equals(uniqueParam);
		}
		// With neither a label nor a meta label, only a message is stored. Its wording depends on
		// whether the current inforesource's meta-inforesource root is the IRUO root.
		if("".equals(searchData) && "".equals(searchDataMeta)) {
			IInforesourceInt stateIr = (IInforesourceInt) getCurrentConcept().getInforesource();
			boolean isMetaIr = ((IInforesourceInt) stateIr.getMetaInforesource()).getRoot().is(iruoRootId);
			reSaveSearchInfoIntoLSD(localG, searchC, "Не задана метка " + (isMetaIr ? "" : "и мета ") + "для поиска", searchData, searchDataMeta, findComments, findExact, findExactMeta, findUnique, 1, 0);
		} else {
			IRelationInt inRel = null;
			IConceptInt currentConcept = getCurrentConcept();
			Long inRelIdValue = getInRelationToCurrentConcept();
			// Without a stored incoming relation, inRel stays null for the search call.
			long inRelId = inRelIdValue == null ? 0 : inRelIdValue.longValue();
			if(inRelId != 0) {
				for(IRelationInt rel :currentConcept.getIncomingRelations()) {
					if(rel.is(inRelId)) inRel = rel;
				}
			}
			IRelationInt[] foundInRelsToConcepts = currentConcept.findRelsToSubConcepts(inRel, searchData, findComments, findExact, findUnique, searchDataMeta, findExactMeta);
			int foundAmount = foundInRelsToConcepts.length;
			if(foundAmount == 0) {
				reSaveSearchInfoIntoLSD(localG, searchC, "Ничего не найдено", searchData, searchDataMeta, findComments, findExact, findExactMeta, findUnique, 1, 0);
			} else {
				// The position is 1-based. "nxt" wraps past the end to 1 and "prv" wraps from 0 to
				// the last match; for example, with 3 found, position 3 plus "nxt" gives 1. Any
				// other value restarts at 1.
				int searchNum = 1; // нумерация с единицы!
				IConcept foundNum;
				if(searchC != null && (foundNum = searchC.getDirectSuccessorByMeta("curr")) != null) {
					searchNum = ((Long) foundNum.getValue()).intValue();
				}
				switch(valNumParam) {
					case "nxt":
						searchNum++;
						if(searchNum > foundAmount) searchNum = 1;
						break;
					case "prv":
						searchNum--;
						if(searchNum == 0) searchNum = foundAmount;
						break;
					default:
						searchNum = 1;
						break;
				}
				reSaveSearchInfoIntoLSD(localG, searchC, null, searchData, searchDataMeta, findComments, findExact, findExactMeta, findUnique, searchNum, foundAmount);
				// The 1-based position is converted to an array index.
				IRelationInt foundInRelToConcept = foundInRelsToConcepts[searchNum - 1];
				if(foundInRelToConcept != null) {
					IConceptInt foundConcept = (IConceptInt) foundInRelToConcept.getEnd();
					InforesourcePathes.PathElement[] pes = InforesourcePathes.getPathToConcept(foundInRelToConcept.getBegin(), currentConcept);
					IRelationInt inR = foundInRelToConcept;
					// развернуть путь к найденному понятию и переключить группы потомков так, чтобы оно было видно
					for(int currentPE = pes.length - 1; currentPE >= 0; currentPE--) {
						InforesourcePathes.PathElement pe = pes[currentPE];
						IConceptGenerator unfold;
						unfold = addToUnfolded(pe.concept, pe.inRelation.getId(), true);
						long am = pe.concept.getOutcomingRelationsAmount();
						if(am > 100) {
							int num = 0;
							nextR: for(IRelation outR: pe.concept.getOutcomingRelations()) {
								num += 1;
								if(outR.is(inR)) break nextR;
							}
							switchChildrenGroupInUnfolded(unfold, (long) Math.ceil(num / (double) 100));
						}
						// The relation of this element becomes the one to locate in the parent
						// handled next.
						inR = pe.inRelation;
					}
					// The current concept gets the same group switch for the first relation on the
					// path, since it is not itself a path element.
					if(currentConcept.getOutcomingRelationsAmount() > 100) {
						int num = 0;
						nextR: for(IRelation outR: currentConcept.getOutcomingRelations()) {
							num += 1;
							if(outR.is(inR)) break nextR;
						}
						switchChildrenGroupInUnfolded(findFirstInUnfolded(currentConcept), (long) Math.ceil(num / (double) 100));
					}
					// сохранение найденного понятия последним
					saveLastConceptAndRel(foundConcept, foundInRelToConcept.getId(), false);
				} else {
					saveLastConceptAndRel(currentConcept, 0, false);
				}
			}
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessQuotaMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesourceInt ir = (IInforesourceInt) getCurrentConcept().getInforesource();
		// Each of the three quotas (concepts, relations, size) supports dec, inc, max (-1) and min
		// (0). Any other quota or change throws a StorageException.
		switch(msg.getParam("quot", "")) {
			case "conc":
				switch(msg.getParam("chng", "")) {
					case "dec":
						byte currentQuota;
						// Decrementing steps a positive value down, turns -1 (max) into
						// Byte.MAX_VALUE and leaves 0 unchanged; for example, -1 gives 127.
						if((currentQuota = ir.getConceptsQuotaFactor()) > 0) {
							currentQuota--;
							ir.setConceptsQuotaFactor(currentQuota);
						} else if (currentQuota < 0) ir.setConceptsQuotaFactor(Byte.MAX_VALUE);
						break;
					case "inc":
						// Incrementing below 127 adds one, and at 127 it switches to -1 (max).
						if((currentQuota = ir.getConceptsQuotaFactor()) < Byte.MAX_VALUE) {
							currentQuota++;
							ir.setConceptsQuotaFactor(currentQuota);
						} else ir.setConceptsQuotaFactor((byte) -1);
						break;
					case "max":
						ir.setConceptsQuotaFactor((byte) - 1);
						break;
					case "min":
						ir.setConceptsQuotaFactor((byte) 0);
						break;
					default:
						throw new StorageException("неизвестная операция с квотой");
				}
				break;
			case "rels":
				switch(msg.getParam("chng", "")) {
					case "dec":
						byte currentQuota;
						if((currentQuota = ir.getRelationsQuotaFactor()) > 0) {
							currentQuota--;
							ir.setRelationsQuotaFactor(currentQuota);
						} else if (currentQuota < 0) ir.setRelationsQuotaFactor(Byte.MAX_VALUE);
						break;
					case "inc":
						if((currentQuota = ir.getRelationsQuotaFactor()) < Byte.MAX_VALUE) {
							currentQuota++;
							ir.setRelationsQuotaFactor(currentQuota);
						} else ir.setRelationsQuotaFactor((byte) -1);
						break;
					case "max":
						ir.setRelationsQuotaFactor((byte) - 1);
						break;
					case "min":
						ir.setRelationsQuotaFactor((byte) 0);
						break;
					default:
						throw new StorageException("неизвестная операция с квотой");
				}
				break;
			case "size":
				switch(msg.getParam("chng", "")) {
					case "dec":
						byte currentQuota;
						if((currentQuota = ir.getSizeQuotaFactor()) > 0) {
							currentQuota--;
							ir.setSizeQuotaFactor(currentQuota);
						} else if (currentQuota < 0) ir.setSizeQuotaFactor(Byte.MAX_VALUE);
						break;
					case "inc":
						if((currentQuota = ir.getSizeQuotaFactor()) < Byte.MAX_VALUE) {
							currentQuota++;
							ir.setSizeQuotaFactor(currentQuota);
						} else ir.setSizeQuotaFactor((byte) -1);
						break;
					case "max":
						ir.setSizeQuotaFactor((byte) - 1);
						break;
					case "min":
						ir.setSizeQuotaFactor((byte) 0);
						break;
					default:
						throw new StorageException("неизвестная операция с квотой");
				}
				break;
			default:
				throw new StorageException("неизвестная квота");
		}
		setDoNotScroll();
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessLongCalcMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IInforesourceInt processedInforesource = getProcessedInforesource();
		// "cc" checks the context formulas, and the result is stored with setCheckContextStatus;
		// no navigation follows from here.
		switch(msg.getParam("chck", "")) {
			case "cc":
				String res;
				try {
					IInforesource formulasIr = processedInforesource.getMetaInforesource().getInforesourceFormulasIr(); 
					// With no formulas inforesource the status is NO_CC_IR, and with an incomplete
					// one it is CC_IR_INCOMPLETE; both return before checking.
					if(formulasIr == null) {
						setCheckContextStatus(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.NO_CC_IR.toString());
						return;
					}
					try {
						((IInforesourceInt) formulasIr).checkCompleteness();
					} catch (StorageInforesourceIncompletenessException ex) {
						setCheckContextStatus(EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_IR_INCOMPLETE.toString());
						return;
					}
					res = processedInforesource.checkContextFormulas();
					String formattedDate = DataConverter.date2strNoMillisec(new Date());
					// An empty check result means success. Otherwise the result text follows
					// CC_FAIL, and storage errors give CC_ERROR plus the message.
					if("".equals(res)) {
						res = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_OK.toString();
					} else {
						res = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_FAIL.toString() + res;
					}
				} catch (StorageException ex) {
					res = EditViewHelper_Stem.CONTEXT_CONDITIONS_CHECK.CC_ERROR + ex.getMessage();
				}
				setCheckContextStatus(res);
				break;
			case "cmpl":
				L.trace("длительная проверка полноты в настоящий момент не поддерживается");
				break;
			default:
				L.trace("неизвестный тип длительной проверки: " + msg.getParam("chck", ""));
				break;
		}
	}

	public void runProduction(IweProcessSwitchModeMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		// A missing "tsm" means "edit-view". An unknown value changes nothing but still renders.
		switch(msg.getParam("tsm", "edit-view")) {
			case "edit-view":
				// IWV services cannot switch modes. mode=true is answered with "просмотр" and
				// anything else with "редактор".
				if(!isIwvService()) {
					boolean isEditMode = Boolean.parseBoolean(msg.getParam("mode", "false"));
					if (isEditMode) {
						setProcessingMode("просмотр");
					} else {
						setProcessingMode("редактор");
					}
				}
				break;
			case "translate":
				// "translate" and "advanced mode" are toggled by adding or deleting a root child
				// of that name in the local history.
				IConceptInt doTranslate = ((IInforesourceInt) local).getRoot().getDirectSuccessor("translate");
				if(null == doTranslate) {
					local.generateFromRoot().generateCopy("translate");
				} else {
					doTranslate.delete();
				}
				break;
			case "advanced mode":
				IConceptInt showAdvanced = ((IInforesourceInt) local).getRoot().getDirectSuccessor("advanced mode");
				if(null == showAdvanced) {
					local.generateFromRoot().generateCopy("advanced mode");
				} else {
					showAdvanced.delete();
				}
				break;
		}
		setDoNotScroll();
		goToNavigation(msg, rc);
	}
	
	public void runProduction(ShowSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		ShowSubnetworkReplyIntMessage msg = new ShowSubnetworkReplyIntMessage(message.getInforesource(), mas);
		IConcept concept = msg.getConcept();
		IConceptInt iFace = (IConceptInt) msg.getInterface();
		// The reply must name a concept that is currently unfolded; otherwise a MasException names
		// the sending agent.
		if(concept == null) {
			throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + 
					"' пришло сообщение по шаблону ShowSubnetworkReplyMessage с неверными данными: не указано обрабатываемое понятие.");
		}
		IConceptGenerator unfoldedHead = findFirstInUnfolded(concept);
		if(unfoldedHead == null) {
			throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + 
					"' пришло сообщение по шаблону ShowSubnetworkReplyMessage с неверными данными: " + 
					"обрабатываемое понятие = '" + concept + "' не является развернутым.");
		}
		IConcept iFaceOld;
		// Any earlier "IfEl" link is removed, so each unfolded entry holds at most one agent
		// interface.
		if(null != (iFaceOld = ((IConceptInt) unfoldedHead).getDirectSuccessorByMeta("IfEl"))) {
			((IConceptInt) unfoldedHead).getOutcomingRelation(iFaceOld).delete();
		}
		if(iFace != null) {
			// The kind of element is taken from the meta-inforesource name of the first relation
			// under "atrs".
			IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
			IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
			IInforesource irUI = loadUIAbstractModel();
			ui = new UiBuildHelper(irUI);
			// An "aRdr" editor panel or an "aDoB" panel is sent as the whole window at once; the
			// editor panel first gets actionForExternalAgent=edit and the concept id as system
			// attributes.
			if("aRdr".equals(elementMetaIr.getName())) { // панель с редактором
				IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
				sysAttrs.generateWithName("atr", "actionForExternalAgent").generateWithValue("val", "edit");
				sysAttrs.generateWithName("atr", "cId").generateWithValue("nval", (Long) ((IConceptInt) concept).getId());
				rc.uiShowWindowResultMessage.create(getUiView(), irUI).setInterface(iFace);
				decreaseExternalCallsCount();
				return;
			} else if("aDoB".equals(elementMetaIr.getName())) { // панели само-вебкомпонентов
				rc.uiShowWindowResultMessage.create(getUiView(), irUI).setInterface(iFace);
				decreaseExternalCallsCount();
				return;
			} else {
				// Other interfaces are embedded in the unfolded entry through an "IfEl" link, and
				// they get an edit border when the concept belongs to the processed inforesource.
				enrichSelectFileButtons(iFace, false, msg);
				unfoldedHead.generateLink("IfEl", iFace);
				if(getProcessedInforesource().is(concept.getInforesource())) ui.klass("iwe-external-edit-border", iFace);
			}
		}
		// The window is rebuilt only when decreaseExternalCallsCount returns true; otherwise
		// further replies are still awaited.
		if(decreaseExternalCallsCount()) {
			goToNavigation(msg, rc);
		}
	}
	
	public void runProduction(IweProcessShowAsTextMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IConcept concept = msg.getParamConcept();
		long relationId = msg.getParamRelationId();
		if(concept != null && (relationId == 0 || ConceptAndAttrUtils.exists(relationId))) {
			IRelationInt relation = msg.getParamRelation();
			if(relation != null) {
				// The grammar decides the default: with "структурный вид" the default is
				// structural, so showing as text adds the concept to the text list. Otherwise it
				// is removed from the structure list.
				IConceptInt grammarConcept = getLookupTableGrammar(relation.getMetaRelationEnd()); 
				if(grammarConcept != null) {
					boolean isDefaultViewStruct = (grammarConcept.getDirectSuccessor("структурный вид") != null);
					if(!isDefaultViewStruct) {
						removeFromStructRepresentationList(concept, relationId);
					} else {
						addToTextRepresentationList(concept, relationId);
					}
				}
			}
		}
		goToNavigation(msg, rc);
	}

	public void runProduction(IweProcessShowAsStructureMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
		IConcept concept = msg.getParamConcept();
		long relationId = msg.getParamRelationId();
		if(concept != null && (relationId == 0 || ConceptAndAttrUtils.exists(relationId))) {
			IRelationInt relation = msg.getParamRelation();
			if(relation != null) {
				// The mirror of the text production: with a text default the concept is added to
				// the structure list, and with a structural default it is removed from the text
				// list.
				IConceptInt grammarConcept = getLookupTableGrammar(relation.getMetaRelationEnd()); 
				if(grammarConcept != null) {
					boolean isDefaultViewStruct = (grammarConcept.getDirectSuccessor("структурный вид") != null);
					if(!isDefaultViewStruct) {
						addToStructRepresentationList(concept, relationId);
					} else {
						removeFromTextRepresentationList(concept, relationId);
					}
				}
			}
		}
		goToNavigation(msg, rc);
	}
	
	/**
	 * Walks an interface tree recursively through "iels" children. Elements whose
	 * meta-inforesource is "aUpB", "aFls" or "aJSc" get system attributes that route their
	 * requests back to the external agent, and a matching element's children are not visited.
	 */
	void enrichSelectFileButtons(IConceptInt iFace, boolean generateMode, Message msg) throws StorageException {
		IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
		IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
		if(ParamChecker.equalsToSome(elementMetaIr.getName(), "aUpB", "aFls", "aJSc")) {
			IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
			// generateMode true requires msg to be a GenerateSubnetworkReplyIntMessage and adds
			// concept, metaconcept and meta-relation ids. False requires a
			// ProcessSubnetworkReplyIntMessage and adds only the concept id, since other types
			// fail the cast.
			if(generateMode) {
				sysAttrs.generateWithName("atr", "actionForExternalAgent").generateWithValue("val", "generate");
				sysAttrs.generateWithName("atr", "cId").generateWithValue("nval", (Long) ((IConceptInt) ((GenerateSubnetworkReplyIntMessage) msg).getConcept()).getId());
				sysAttrs.generateWithName("atr", "mcId").generateWithValue("nval", (Long) ((IConceptInt) ((GenerateSubnetworkReplyIntMessage) msg).getMetaConcept()).getId());
				sysAttrs.generateWithName("atr", "mrId").generateWithValue("nval", ((GenerateSubnetworkReplyIntMessage) msg).getMetaRelationId());
			} else {
				sysAttrs.generateWithName("atr", "actionForExternalAgent").generateWithValue("val", "edit");
				sysAttrs.generateWithName("atr", "cId").generateWithValue("nval", (Long) ((IConceptInt) ((ProcessSubnetworkReplyIntMessage) msg).getConcept()).getId());
			}
		} else {
			IConceptInt childElemsHead;
			if( (childElemsHead = iFace.getDirectSuccessor("iels")) != null ) {
				for(IConceptInt childIFace : childElemsHead.getDirectSuccessors()) {
					enrichSelectFileButtons(childIFace, generateMode, msg);
				}
			}
		}
	}
}

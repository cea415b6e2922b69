/*
 * Serves a JavaScript editor of an inforesource as an agent. The first runProduction reads an
 * action from each UI request, then reads or edits the processed inforesource and replies with a
 * window or a string, mostly gzip-compressed Base64 JSON. Requests meant for an external agent are
 * forwarded as generate, process or show subnetwork messages. The other two runProduction
 * overloads handle that agent's replies by showing its dialog or returning the exported
 * subnetwork. The export methods share the json builder and visitedConcepts, so each export resets
 * both first. A date kept in the current state lets checkReload decide whether the client must
 * reload.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import javax.xml.bind.DatatypeConverter;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.ISolverInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRender;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceJSONImporter;

public class MedJavaScriptInterfaceControllerStableAgentImpl extends MedHelper_ActStable {
    public static final Logger L = LoggerFactory.getLogger(MedJavaScriptInterfaceControllerStableAgentImpl.class);
    /**
     * Output buffer shared by exportRelatedConcept, exportRelatedConceptSimple and the
     * potential-relation exporters, which only append to it. Every path that exports assigns a new
     * StringBuilder first and reads the result with toString once the traversal ends. A stale
     * builder would prefix the new output with the previous request's text.
     */
    private StringBuilder json;

    static {
        // Runs once when the class is loaded, before any instance exists, so it passes the class
        // object rather than an instance.
        describeAgentProductionsSimple(MedJavaScriptInterfaceControllerStableAgentImpl.class);
    }

    /**
     * Each instance starts with an empty list of unfolded concept ids and with needTranslation
     * off. exportRelatedConcept later checks that list to write "open":"true".
     */
    public MedJavaScriptInterfaceControllerStableAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        // A new empty list per instance, so ids written into it during one agent's requests are
        // never seen by another instance.
        unfoldedConceptsIds = new ArrayList<>();
        needTranslation = false;
    }

    // dispatches a request of the JavaScript editor by its action parameter
    public void runProduction(UiParamsMessage message, MedHelper_StemStable.UiParamsMessageResultCreator rc) throws PlatformException {
        // Wraps the incoming message inforesource so that parameters, files and the UI model can
        // be read by name.
        UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);

        // The UI model of this request is saved before any branch calls loadUIAbstractModel() to
        // attach it to a reply. The ui helper built over it produces the text and script windows.
        IInforesource irUI = msg.getUIAbstractModel();
        saveUIAbstractModel(irUI);
        ui = new UiBuildHelper(irUI);

        String solver;
        // A request with this parameter skips all action handling. Its value is taken as a solver
        // name and shown as plain text, and the method returns at once.
        if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
            rc.uiShowWindowResultMessage
                .create(rc.getSender(), loadUIAbstractModel())
                .setInterface(ui.text("У Вас отсутствуют запущенные сервисы для решателя \"" + solver + "\"."));
            return;
        }

        // "act" takes precedence over "action", and a request with neither defaults to init. For
        // example, act absent and action=show gives init, which opens the script window.
        String action = msg.getParam("act");
        if (action == null) action = msg.getParam("action");
        if (action == null) action = "init";
        // submit, raw and show are folded into init, so all three open the editor window again
        // instead of reaching the unknown-action reply.
        if (ParamChecker.equalsToSome(action, "submit", "raw", "show")) action = "init";

        // Defaults to "none", which matches neither external branch, so ordinary requests fall
        // through to the general branch. The generate and edit values are written into dialog
        // "sats" attributes by the reply handlers below, so they come back here when the user
        // submits such a dialog.
        String actionForExternalAgent = msg.getParam("actionForExternalAgent", "none");
        // Submission of a dialog that belongs to a generation already under way. The head concept
        // and meta relation come from the cId and mrId the dialog carries. The request is
        // forwarded to the agent that the lookup table assigns to the meta relation's end concept.
        if ("generate".equals(actionForExternalAgent)) {
            long parentConceptId;
            try {
                // A missing cId becomes "0" and goes to getConcept. A non-numeric cId is logged
                // and answered with a JSON error, and the method returns.
                parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
            } catch (Exception ex) {
                L.error("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent, ex);
                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(asJson("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent + ": " + ex.getMessage(), false));
                return;
            }
            IConceptInt parentC = getConcept(parentConceptId);
            if (parentC != null) {
                IConceptGenerator parentConcept = parentC.getGenerator();
                // Parsed without its own try, so a non-numeric mrId raises NumberFormatException
                // out of runProduction. A missing one becomes 0.
                long metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));

                IRelation metaRelation = null;
                // The loop does not break, so when several potential meta relations match the id,
                // the last one is kept. With no match metaRelation stays null and the error reply
                // below is sent.
                for (IRelation mRel : parentConcept.getPotentialMetaRelations())
                    if (mRel.is(metaRelationId)) metaRelation = mRel;

                if (metaRelation == null) {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найдено метаотношение для создания понятия под понятием " + parentConcept + " для actionForExternalAgent=generate", false));
                    return;
                }

                // create, set data and send message
                IConcept metaConcept = metaRelation.getBegin();

                // The lookup row names the agent through its "агент" link. Its optional
                // "параметры" subtree is passed to the agent unchanged through
                // setLookupTableParameters.
                IConceptInt lookupTableAgentCall = getLookupTableAgentCall(metaRelation.getEnd());
                IInforesourceInt agentIr = (IInforesourceInt) lookupTableAgentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                IConcept lookupParams = lookupTableAgentCall.getDirectSuccessor("параметры");
                String agentFullName = FundUtils.getInforesourceFullName(agentIr);

                L.info("Отправляю сообщение на порождение внешним агентом под понятием " + InforesourcePathes.getPathFromRoot(parentConcept, true));

                GenerateSubnetworkIntMessage gsm;
                // When the agent's root has a "локальная структура данных" successor, the message
                // goes to the agent instance stored under "Структура агента" in the generation
                // entry. Otherwise it is addressed by the agent's full name.
                if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
                    gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentFullName).getInforesource(), mas);
                else {
                    // The generation entry was made by callAgent with agentCallMode=generate,
                    // which also linked the agent instance under "Структура агента". Its successor
                    // is read with no null check, so the entry must exist here.
                    IConceptInt g = (IConceptInt) findInGeneration(parentConcept, metaRelationId);
                    gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(mas.getAgentPtr(
                            g.getDirectSuccessorByMeta("Структура агента").getInforesource())).getInforesource(), mas);
                }

                // The setters fill the already created message in a chain: head concept, meta
                // concept and meta relation id first, then the request parameters and files copied
                // from msg, then the lookup parameters and the UI model. No reply is created in
                // this branch. The external agent answers through
                // runProduction(GenerateSubnetworkReplyMessage ...).
                gsm.setData(parentConcept, metaConcept, metaRelationId)
                        .setParams(msg).setFiles(msg)
                        .setLookupTableParameters(lookupParams)
                        .setUIAbstractModel(loadUIAbstractModel());
            } else {
                // Reached when getConcept finds nothing for the parsed cId, including the default
                // 0 used when cId is missing.
                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(asJson("Не найден параметр cId или не удалось получить его значение для actionForExternalAgent=" + actionForExternalAgent, false));
            }
        } else if (ParamChecker.equalsToSome(actionForExternalAgent, "edit", "view")) {
            long conceptId;
            try {
                conceptId = Long.parseLong(msg.getParam("cId", "0"));
            } catch (Exception ex) {
                L.error("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent, ex);
                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(asJson("Ошибка при получении значения параметра cId для actionForExternalAgent=" + actionForExternalAgent + ": " + ex.getMessage(), false));
                return;
            }
            // The concept named by cId must exist. The agent is then chosen through the meta
            // concept of one of its incoming relations.
            IConceptInt concept = getConcept(conceptId);
            if (concept != null) {
                // find the meta concept of the incoming relation
                long relId = 0;
                IConcept mc = null;

                // With no rId, relId stays 0 and the meta concept is taken from the first incoming
                // relation whose meta end is not the initial inforesource root. If every incoming
                // relation ends there, mc keeps the last one seen. For example, meta ends [initial
                // root, X] give X.
                String relIdParam = msg.getParam("rId", "");
                if ("".equals(relIdParam)) {
                    long iruoRootId = IacpaasToolboxImpl.get().storage().getInitialInforesource().getRoot().getId();
                    for (IRelationInt r : concept.getIncomingRelations()) {
                        mc = r.getMetaRelationEnd();
                        if (!mc.is(iruoRootId)) break;
                    }
                } else {
                    // With rId given, only the incoming relation with that id supplies the meta
                    // concept, and mc stays null if none matches. This parse is not caught, so a
                    // non-numeric rId leaves the method.
                    relId = Long.parseLong(relIdParam);
                    for (IRelationInt r : concept.getIncomingRelations())
                        if (r.is(relId)) {
                            mc = r.getMetaRelationEnd();
                            break;
                        }
                }

                IConceptInt lookupTableAgentCall = getLookupTableAgentCall(mc);
                IInforesourceInt agentIr = (IInforesourceInt) lookupTableAgentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                IConcept lookupParameters = lookupTableAgentCall.getDirectSuccessor("параметры");
                String agentFullName = FundUtils.getInforesourceFullName(agentIr);

                L.info("Отправляю сообщение на обработку внешним агентом понятия " + InforesourcePathes.getPathFromRoot(concept, true));

                // An editing entry for the concept turns the request into a ProcessSubnetwork
                // message. Without one, the concept is only shown through a ShowSubnetwork
                // message.
                IConceptInt editionHead = (IConceptInt) findFirstInEditing(concept);
                boolean isModification = editionHead != null;

                // Agents without a local data structure are addressed by full name. Agents with
                // one are addressed through the instance recorded in the editing or unfolded
                // entry.
                if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
                    if (isModification) {
                        new ProcessSubnetworkIntMessage(rc.processSubnetworkResultMessage.create(agentFullName).getInforesource(), mas)
                                .setData(concept, relId)
                                .setParams(msg).setFiles(msg)
                                .setLookupTableParameters(lookupParameters)
                                .setUIAbstractModel(loadUIAbstractModel());
                    } else {
                        new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentFullName).getInforesource(), mas)
                                .setData(concept, relId)
                                .setParams(msg).setFiles(msg)
                                .setLookupTableParameters(lookupParameters)
                                .setUIAbstractModel(loadUIAbstractModel());
                    }
                } else {
                    // The agent instance comes from the "Структура агента" successor of the
                    // editing entry, which callAgent with agentCallMode=edit linked there.
                    if (isModification)
                        new ProcessSubnetworkIntMessage(rc.processSubnetworkResultMessage.create(mas.getAgentPtr(editionHead.getDirectSuccessorByMeta("Структура агента").getInforesource())).getInforesource(), mas)
                                .setData(concept, relId)
                                .setParams(msg).setFiles(msg)
                                .setLookupTableParameters(lookupParameters)
                                .setUIAbstractModel(loadUIAbstractModel());
                    else {
                        // For viewing, the instance is read from the unfolded entry that matches
                        // both the concept and relId. That entry was linked by callAgent with
                        // agentCallMode=view.
                        IConceptInt un = (IConceptInt) findInUnfolded(concept, relId);

                        new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(mas.getAgentPtr(
                                un.getDirectSuccessorByMeta("Структура агента").getInforesource()
                        )).getInforesource(), mas)
                                .setData(concept, relId)
                                .setParams(msg).setFiles(msg)
                                .setLookupTableParameters(lookupParameters)
                                .setUIAbstractModel(loadUIAbstractModel());
                    }
                }
            } else {
                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(asJson("Не найден параметр cId или не удалось получить его значение для actionForExternalAgent=" + actionForExternalAgent, false));
            }
        } else {
            // общее
            prepareForNavigation(msg, rc, true);
            
            // autoGenerate defaults to "true". Either way hashUnfoldedConcepts runs exactly once
            // on the current state, and when auto generation runs, it runs after hashing.
            IConceptInt currentState = getCurrentState();
            boolean unfoldedHashed = false;
            if ("true".equals(msg.getParam("autoGenerate", "true"))) {
                hashUnfoldedConcepts(currentState);
                unfoldedHashed = true;
                performAutoGeneration(msg, rc);
            }

            if (!unfoldedHashed) {
                hashUnfoldedConcepts(currentState);
            }

            if ("init".equals(action)) {
                // Records the inforesource date when the editor window opens, so a following
                // checkReload that finds the same date answers "ok".
                setLastModificationDateToLocal(processedInforesource);

                String agentInternalName = msg.getParam("agentInternalName", "MedJavaScriptInterfaceControllerStableAgent");
                String jsFileName = msg.getParam("jsfilename", "InfoeditorInit");
                // All request parameters are passed to the script, with action removed, wmode set
                // to direct and isViewOnlyMode added. The agent name and script name have
                // defaults, and 800 and 750 are passed to ui.js next to them.
                Map<String, Object> jsParams = msg.getAllParams();
                jsParams.remove("action");
                jsParams.put("wmode", "direct");
                // True only for the viewer service. The same check makes createNode, addLink,
                // createSubNetwork, changeNode, delNode and moveNode answer with an error.
                jsParams.put("isViewOnlyMode", isExIwvJSService());

                rc.uiShowWindowResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setInterface(ui.js(agentInternalName,
                                jsFileName,
                                800, 750,
                                jsParams));
            } else if ("load".equals(action)) {
                // Exports the whole processed inforesource with external concepts expanded, then
                // compresses it. The client must decode Base64 and then gunzip.
                String jsonStr = exportToJson(processedInforesource, false, true);
                jsonStr = zip(jsonStr);

                rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(jsonStr);
            } else if ("loadSubNetwork".equals(action) || "loadExternalSubNetwork".equals(action)) {
                // loadSubNetwork exports relative to the processed inforesource and expands
                // external concepts. loadExternalSubNetwork treats the sub root's own inforesource
                // as the exported one and does not expand concepts from outside it. For a root in
                // inforesource B, the second form writes B's concepts with children and marks the
                // others externalConcept without children.
                long subNetworkRootId = 0;
                try {
                    subNetworkRootId = Long.parseLong(msg.getParam("subRootId", "0"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра subRootId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра subRootId для action=" + action + ": " + ex.getMessage(), false)); return; }

                IConceptInt subNetworkRoot = getConcept(subNetworkRootId);
                if (subNetworkRoot != null) {
                    // Both traversal fields are reset because exportRelatedConcept appends to json
                    // and skips concepts already in visitedConcepts.
                    visitedConcepts.clear();
                    json = new StringBuilder();
                    exportRelatedConcept(subNetworkRoot, null, "loadSubNetwork".equals(action) ? processedInforesource : (IInforesourceInt) subNetworkRoot.getInforesource(), "loadSubNetwork".equals(action));

                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(zip(json.toString()));
                } else {
                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр subRootId или не удалось получить его значение для action=" + action, false));
                }
            } else if ("getOwnIr".equals(action)) {
                // инфоресурс для конкретного решателя
                byte number;
                try {
                    // getParam without a default can return null, as the check at the top of the
                    // method shows. A missing number reaches parseByte as null and throws
                    // NumberFormatException, which is answered like a malformed value. Values
                    // outside -128..127 also throw.
                    number = Byte.parseByte(msg.getParam("number"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра number для action=getOwnIr", ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра number для action=getOwnIr: " + ex.getMessage(), false)); return; }

                // access defaults to full. Any other value selects the read-only list, and number
                // is checked against the chosen array. With three entries, number=3 fails and the
                // error names the range [0, 3).
                boolean fullAccess =  "full".equalsIgnoreCase(msg.getParam("access", "full"));
                IInforesource[] owns = fullAccess ? runningService.getService().getSolver().getOwns() : runningService.getService().getSolver().getReadOnlyOwns();
                if (number < 0 || number >= owns.length)
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр number, не удалось получить его значение или полученное значение "
                                + number + " не принадлежит целочисленному диапазону [0, " + owns.length + ") для action=getOwnIr", false));
                else {
                    IInforesourceInt ownIr = (IInforesourceInt) owns[number];

                    IInforesource lookupTableStructure = IacpaasToolboxImpl.get().storage().getInforesource(Names.LOOKUP_TABLE_STRUCTURE_FULL_NAME);
                    // Lookup table inforesources are refused. Any other own inforesource is
                    // exported from its root without expanding external concepts.
                    if (!ownIr.getMetaInforesource().is(lookupTableStructure)) {
                        String jsonStr = exportToJson(ownIr, false, false);
                        jsonStr = zip(jsonStr);

                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(jsonStr);
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Выполняется запрос собственного информационного ресурса (action=getOwnIr) '"
                                    + ownIr.getName() + "' который является таблицей соответствий", false));
                    }
                }
            } else if ("checkReload".equals(action)) {
                // Compares the date stored at the last init or edit with the inforesource's
                // current date. When nothing was stored the local date is null, equals returns
                // false, and the full export is sent. That export is not compressed, unlike load.
                Date date = getLastModificationDateFromLocal();
                if (!processedInforesource.getDate().equals(date)) {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(exportToJson(processedInforesource, false, true));
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("ok", true));
                }
            } else if ("createNode".equals(action) || "addLink".equals(action)) {
                // The check runs before any parameter is read, so the viewer gets only the
                // not-allowed error.
                if (!isExIwvJSService()) {

                    long parentConceptId;
                    try {
                        parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) { L.error("Ошибка при получении значения параметра cId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ": " + ex.getMessage(), false)); return; }
                    IConceptInt parentConcept = getConcept(parentConceptId);

                    if (parentConcept != null) {
                        IConceptInt generatedConcept = null;

                        boolean openGenerationForm = true;
                        // Only createNode may skip the generation form. That happens when the
                        // requested meta relation has a copy or sequence specifier, in which case
                        // the concept is generated directly and openGenerationForm becomes false.
                        // addLink always goes through generateRelationAndConcept.
                        boolean createNode = "createNode".equals(action);
                        if (createNode) {
                            IConceptGenerator parentConceptGenerator = parentConcept.getGenerator();
                            long metaRelId;
                            try {
                                metaRelId = Long.parseLong(msg.getParam("mrId", "0"));
                            } catch (Exception ex) { L.error("Ошибка при получении значения параметра mrId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра mrId для action=" + action + ": " + ex.getMessage(), false)); return; }

                            for (IRelation metaRel : parentConcept.getPotentialMetaRelations()) {
                                if (metaRel.is(metaRelId) && (metaRel.isCopySp() || metaRel.isSeqSp())) {
                                    // The copy specifier is tested first, so a relation that
                                    // reports both copy and sequence produces a copy.
                                    if (metaRel.isCopySp())
                                        generatedConcept = (IConceptInt) parentConceptGenerator.generateCopy(metaRel);
                                    else
                                        generatedConcept = (IConceptInt) parentConceptGenerator.generateNextSeqElement(metaRel);
                                    openGenerationForm = false;
                                    break;
                                }
                            }
                        }

                        try {
                            MedHelper_StemStable.ConceptRelation cr = null;
                            if (openGenerationForm) {
                                // The form path may return null, which leaves generatedConcept
                                // null. The reply then holds only the potential relations of the
                                // parent.
                                cr = generateRelationAndConcept(msg);
                                if (cr != null) generatedConcept = cr.concept;
                            }
                            performAutoGeneration(msg, rc);

                            if (generatedConcept != null) {
                                visitedConcepts.clear();
                                json = new StringBuilder();
                                // The incoming relation is the one the form created. For a direct
                                // copy or sequence element it is the first incoming relation from
                                // the same inforesource, which must exist.
                                exportRelatedConcept(generatedConcept, cr != null ? cr.inRelation : generatedConcept.getIncomingRelationsFromSameInforesource()[0], processedInforesource, true);
                                // Removes the closing brace of the exported concept so
                                // potentialRels becomes one of its fields. The output looks like
                                // {...concept fields...,"potentialRels": [ ... ]}.
                                json.deleteCharAt(json.length() - 1);
                                json.append(",\"potentialRels\": [");
                            } else {
                                json = new StringBuilder();
                                // Without a new concept the reply is an object that holds only
                                // potentialRels.
                                json.append("{\"potentialRels\": [");
                            }

                            // The potential relations belong to the parent, so the client can
                            // refresh what may still be added under it after the new child.
                            exportPotentialRelations(parentConcept);
                            json.append("]}");

                            // The date is stored only after a successful creation, so the local
                            // copy matches the inforesource after this edit.
                            setLastModificationDateToLocal(processedInforesource);
                            rc.uiReturnStringResultMessage
                                    .create(rc.getSender(), loadUIAbstractModel())
                                    .setResult(zip(json.toString()));
                        } catch (Exception ex) {
                            L.error("Ошибка при создании " + (createNode ? "понятия" : "ссылки на понятие"), ex);
                            rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Ошибка при создании " + (createNode ? "понятия: " : "ссылки на понятие: ") + ex.getMessage(), false));
                        }
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=" + action, false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
                }
            } else if ("createSubNetwork".equals(action)) {
                // Imports a JSON fragment under a parent concept and returns the parent's whole
                // subtree. Auto generation and the date update are not run here.
                if (!isExIwvJSService()) {

                    long parentConceptId;
                    try {
                        parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) { L.error("Ошибка при получении значения параметра cId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ": " + ex.getMessage(), false)); return; }

                    IConceptInt parentConcept = getConcept(parentConceptId);
                    if (parentConcept != null) {
                        IConceptGenerator parentConceptGenerator = parentConcept.getGenerator();
                        long metaRelationId;
                        try {
                            metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));
                        } catch (Exception ex) { L.error("Ошибка при получении значения параметра mrId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра mrId для action=" + action + ": " + ex.getMessage(), false)); return; }

                        IRelation metaRelation = null;
                        for (IRelation mRel : parentConcept.getPotentialMetaRelations())
                            if (mRel.is(metaRelationId)) {
                                metaRelation = mRel;
                                break;
                            }

                        if (metaRelation != null) {

                            // The beginning of the chosen meta relation is the meta parent under
                            // which the importer matches the JSON's "successors".
                            IConceptInt metaParent = (IConceptInt) metaRelation.getBegin();
                            String jsonContent = msg.getParam("jsonContent", "");

                            if (!"".equals(jsonContent)) {
                                try {
                                    // Malformed jsonContent makes Json.read throw, and the
                                    // exception is caught with the import errors below.
                                    Json jsonParent = Json.read(jsonContent);
                                    L.trace("parentConceptGenerator (3-ий параметр вызова importConceptsFromJSON) = " + parentConceptGenerator + ", metaParent (4-ый параметр вызова importConceptsFromJSON) = " + metaParent);
                                    new InforesourceJSONImporter().importConceptsFromJSON(jsonParent, "successors", parentConceptGenerator, metaParent);

                                    visitedConcepts.clear();
                                    json = new StringBuilder();
                                    // The parent is exported with a null incoming relation, so its
                                    // rId is written as "0".
                                    exportRelatedConcept(parentConcept, null, processedInforesource, true);

                                    rc.uiReturnStringResultMessage
                                        .create(rc.getSender(), loadUIAbstractModel())
                                        .setResult(zip(json.toString()));
                                } catch (Exception ex) {
                                    L.error("Ошибка при импорте фрагмента инфоресурса в json-представлении для action=" + action, ex);
                                    rc.uiReturnStringResultMessage
                                        .create(rc.getSender(), loadUIAbstractModel())
                                        .setResult(asJson("Ошибка при импорте фрагмента инфоресурса в json-представлении для action=" + action + ": " + ex.getMessage(), false));
                                }
                            } else {
                                rc.uiReturnStringResultMessage
                                    .create(rc.getSender(), loadUIAbstractModel())
                                    .setResult(asJson("Не найден параметр jsonContent или не удалось получить его значение для action=" + action, false));
                            }
                        } else {
                            rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Не найдено метаотношение для создания понятия под понятием " + parentConcept + " для action=" + action, false));
                        }
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=" + action, false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
                }
            } else if ("changeNode".equals(action)) {
                if (!isExIwvJSService()) {
                    try {
                        // The edited values are taken from msg by saveConcept. The date is
                        // recorded only if that call returns without an exception.
                        saveConcept(msg);
                        setLastModificationDateToLocal(processedInforesource);

                        rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("ok", true));
                    } catch (Exception ex) {
                        L.error("Ошибка при редактировании понятия", ex);
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Ошибка при редактировании понятия: " + ex.getMessage(), false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
                }
            } else if ("delNode".equals(action)) {
                // rDel is the id of the relation to delete and cId the concept it leaves. A
                // missing value for either becomes 0.
                if (!isExIwvJSService()) {

                    long delRelId = 0;
                    try {
                        delRelId = Long.parseLong(msg.getParam("rDel", "0"));
                    } catch (Exception ex) { L.error("Ошибка при получении значения параметра rDel для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра rDel для action=" + action + ": " + ex.getMessage(), false)); return; }

                    long conceptId;
                    try {
                        conceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) { L.error("Ошибка при получении значения параметра cId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ": " + ex.getMessage(), false)); return; }

                    IConceptInt concept = getConcept(conceptId);

                    // All three conditions must hold: a non-zero rDel, an existing concept, and a
                    // relation id known to CacheObject. If rDel names a relation that is not an
                    // outgoing relation of cId, nothing is deleted, but auto generation and the
                    // reply still run.
                    if (delRelId != 0 && concept != null && CacheObject.exists(delRelId)) {
                        try {
                            IRelationInt[] outcomingRelations = concept.getOutcomingRelations();

                            for (IRelationInt outRelation : outcomingRelations) {
                                if (outRelation.is(delRelId)) {
                                    IConcept endC = outRelation.getEnd();
                                    IConceptGenerator unfolded;
                                    // The unfolded entry for the end concept under this relation
                                    // is deleted before the relation itself.
                                    if ((unfolded = findInUnfolded(endC, delRelId)) != null)
                                        ((IConceptInt) unfolded).delete();
                                    outRelation.delete();
                                    break;
                                }
                            }

                            // The returned map is keyed by concept id. Only its keys are used, to
                            // decide which children to send back.
                            Map<Long, IConcept> autoGeneratedConcepts = performAutoGeneration(msg, rc);

                            boolean needAllSubNetwork = Boolean.parseBoolean(msg.getParam("needAllSubNetwork", "false"));
                            json = new StringBuilder();
                            if (needAllSubNetwork) {
                                visitedConcepts.clear();
                                exportRelatedConcept(concept, null, processedInforesource, true);
                            } else {
                                json.append("{\"childs\": [");
                                IRelationInt[] outcomingRelations1 = concept.getOutcomingRelations();
                                boolean childExported = false;
                                // Children are exported only if some exist and auto generation
                                // produced anything. visitedConcepts is cleared only in that case.
                                if (outcomingRelations1.length > 0 && autoGeneratedConcepts.size() > 0) {
                                    visitedConcepts.clear();
                                    for (IRelationInt outcomingRelation : outcomingRelations1) {
                                        IConceptInt directSuccessor = (IConceptInt) outcomingRelation.getEnd();

                                        if (autoGeneratedConcepts.containsKey(directSuccessor.getId())) {
                                            exportRelatedConcept(directSuccessor, outcomingRelation, processedInforesource, true);
                                            json.append(",");
                                            childExported = true;
                                        }
                                    }
                                    // Removes the comma after the last exported child.
                                    if (childExported) json.deleteCharAt(json.length() - 1);
                                }

                                IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
                                // A separating comma is needed only when both an exported child
                                // and at least one potential relation are present.
                                if (childExported && potentialMetaRelations.length > 0) {
                                    json.append(',');
                                }

                                exportPotentialRelations(potentialMetaRelations, concept);
                                json.append("]}");
                            }

                            setLastModificationDateToLocal(processedInforesource);
                            rc.uiReturnStringResultMessage
                                    .create(rc.getSender(), loadUIAbstractModel())
                                    .setResult(zip(json.toString()));
                        } catch (Exception ex) {
                            L.error("Ошибка при удалении отношения", ex);
                            rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Ошибка при удалении отношения: " + ex.getMessage(), false));
                        }
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр cId и/или параметр rDel или не удалось получить их значения для action=delNode", false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
                }
            } else if ("moveNode".equals(action)) {
                if (!isExIwvJSService()) {
                    long conceptId;
                    try {
                        conceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) { L.error("Ошибка при получении значения параметра cId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ": " + ex.getMessage(), false)); return; }

                    IConceptInt concept = getConcept(conceptId);
                    if (concept != null) {
                        // rId selects which outgoing relation of the concept is moved. A missing
                        // rId becomes 0.
                        long relId = 0;
                        try {
                            relId = Long.parseLong(msg.getParam("rId", "0"));
                        } catch (Exception ex) { L.error("Ошибка при получении значения параметра rId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра rId для action=" + action + ": " + ex.getMessage(), false)); return; }

                        IRelation outRelation = null;
                        for (IRelationInt rel : concept.getOutcomingRelations())
                            if (rel.is(relId)) {
                                outRelation = rel;
                                break;
                            }

                        // rRel defaults to true, which raises the relation. false sinks it. full
                        // is passed to the editor unchanged and defaults to false.
                        boolean riseRelation = Boolean.parseBoolean(msg.getParam("rRel", "true"));
                        boolean full = Boolean.parseBoolean(msg.getParam("full", "false"));

                        IConceptEditor cEditor = concept.getEditor();
                        try {
                            boolean success = riseRelation ? cEditor.riseOutcomingRelation(outRelation, full) : cEditor.sinkOutcomingRelation(outRelation, full);

                            // The date is recorded after a move that did not throw. The reply is
                            // "ok" whatever value the editor returned.
                            setLastModificationDateToLocal(processedInforesource);
                            rc.uiReturnStringResultMessage
                                    .create(rc.getSender(), loadUIAbstractModel())
                                    .setResult(asJson("ok", true));
                        } catch (Exception ex) {
                            L.error("Ошибка при изменении порядкового номера исходящего из понятия отношения", ex);
                            rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Ошибка при изменении порядкового номера исходящего из понятия отношения: " + ex.getMessage(), false));
                        }
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=moveNode", false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Попытка выполнить недопустимое в режиме просмотра действие " + action, false));
                }
            } else if ("loadFundRoot".equals(action)) {
                // On the second administration system the path is built in the user's fund and
                // walked from "Мой Фонд". Otherwise it is walked from fundRoot.
                boolean isAdmSys2 = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys();
                String path = isAdmSys2 ? FundUtils.getInforesourcePathInUserFund(processedInforesource, ((IRunningServiceInt) runningService).getUser()) : FundUtils.getInforesourcePath(processedInforesource);

                StringBuilder ans = new StringBuilder("{");
                ans.append("\"path\":\"").append(path).append("\",");

                String[] pathElems = Pathes.split(path);
                // The second system drops the first two path elements before walking. For example,
                // elements [a, b, c, d] leave [c, d]. The first system walks every element.
                String[] pathElements = isAdmSys2 ? Arrays.copyOfRange(pathElems, 2, pathElems.length) : Arrays.copyOf(pathElems, pathElems.length);

                IConceptInt myFundRoot = ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд");
                IConceptInt c = isAdmSys2 ? myFundRoot : fundRoot;
                StringBuilder pathIds = new StringBuilder();

                // Each element is looked up by name under the previous concept, and its id is
                // collected. The result is a slash-separated id chain such as "12/34/56".
                for (String pathElem : pathElements) {
                    c = c.getDirectSuccessor(pathElem);
                    pathIds.append(c.getId()).append("/");
                }

                // Removes the trailing slash. With no path elements the chain stays empty.
                if (pathIds.length() > 0)
                    pathIds = new StringBuilder(pathIds.substring(0, pathIds.length() - 1)); // delete the last '/'

                ans.append("\"pathIds\":\"").append(pathIds).append("\",");

                // items and itemIds are not JSON arrays but comma-separated strings inside JSON
                // strings. Names are escaped with forJSON, and ids follow the same order as names.
                IRelationInt[] outRelationsToItems = isAdmSys2 ? myFundRoot.getOutcomingRelations() : getOutRelationsToSections();
                ans.append("\"items\":\"");
                for (IRelationInt relToItem : outRelationsToItems) {
                    ans.append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(relToItem.getEnd()))).append(',');
                }

                // Each loop leaves a comma after its last entry, which is cut here once.
                ans = new StringBuilder(ans.substring(0, ans.length() - 1)); // delete the last ','
                ans.append("\",");

                ans.append("\"itemIds\":\"");
                for (IRelation relToSection : outRelationsToItems) {
                    ans.append(((IConceptInt) relToSection.getEnd()).getId()).append(",");
                }
                ans = new StringBuilder(ans.substring(0, ans.length() - 1)); // delete the last ','
                ans.append("\"}");

                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(ans.toString());
            } else if ("getFundNode".equals(action)) {
                long fundConceptId;
                try {
                    fundConceptId = Long.parseLong(msg.getParam("fund_cId", "0"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра fund_cId для action=getFundNode", ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра fund_cId для action=getFundNode: " + ex.getMessage(), false)); return; }

                // fund_cId 0 is treated as missing. Other ids go straight to storage.getConcept,
                // not to the inherited getConcept used elsewhere, and getFundNodeInfo returns a
                // bracketed array of child objects.
                if (fundConceptId != 0) {
                    IConceptInt concept = IacpaasToolboxImpl.get().storage().getConcept(fundConceptId);
                    String ans = getFundNodeInfo(concept, msg);

                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(ans);
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр fund_cId или не удалось получить его значение для action=getFundNode", false));
                }
            } else if ("loadIr".equals(action)) {
                long irId;
                try {
                    irId = Long.parseLong(msg.getParam("irId", "0"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра irId для action=loadIr", ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра irId для action=loadIr: " + ex.getMessage(), false)); return; }

                // Exports the inforesource with the simple traversal, which never expands external
                // concepts. The reply is not compressed.
                if (irId != 0) {
                    IInforesourceInt irToLoad = IacpaasToolboxImpl.get().storage().getInforesource(irId);
                    String jsonStr = exportToJson(irToLoad, true, false);

                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(jsonStr);
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр irId или не удалось получить его значение для action=loadIr", false));
                }
            } else if ("getFundTree".equals(action)) {
                // openedNodes is the client's open-node tree: an object with a "childs" array
                // whose entries carry "cId" and their own "childs". A missing parameter is
                // answered with an error before Json.read runs.
                String opendNodesStr = msg.getParam("openedNodes", "");
                if (!"".equals(opendNodesStr)) {
                    Json json = Json.read(opendNodesStr);
                    if (!json.isNull()) {
                        // On the second system the top level is the user's "Мой Фонд" children.
                        // Otherwise it is the sections chosen by getOutRelationsToSections.
                        boolean isAdmSys2 = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys();

                        // get all children of Фонд (for 1-й версии) / Мой Фонд (для 2-й версии)
                        IRelationInt[] relsToSectionOrFolderConcepts = isAdmSys2 ? ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд").getOutcomingRelations() : getOutRelationsToSections();

                        StringBuilder ans = new StringBuilder();
                        for (IRelationInt relToSectionOrFolderConcept : relsToSectionOrFolderConcepts) {
                            IConceptInt unfoldedSectionOrFolderConcept = (IConceptInt) relToSectionOrFolderConcept.getEnd();

                            long unfoldedSectionConceptId = unfoldedSectionOrFolderConcept.getId();
                            IRelationInt metaRelation = relToSectionOrFolderConcept.getMetaRelation();
                            IConcept unfoldedSectionMetaConcept = metaRelation.getEnd();
                            long relToSectionConceptId = relToSectionOrFolderConcept.getId();
                            long metaRelationId = metaRelation.getId();
                            String childMetaNameOrValue = getConceptNameOrValueWithSortBlob(unfoldedSectionMetaConcept);
                            // Top-level entries carry nodeType, meta, cId, rId, mrId and a name or
                            // value key, written like the children from getFundTreeInfo.
                            String nodeTypeStr = unfoldedSectionOrFolderConcept.isTerminal() ? "terminal" : "noterminal";
                            String nameOrValueAttrName = ConceptType.TERMINAL_VALUE == unfoldedSectionOrFolderConcept.getType() ? "value" : "name";

                            ans.append("{");
                            ans.append("\"nodeType\":\"").append(nodeTypeStr).append('"');
                            ans.append(",\"meta\":\"").append(ConceptAndAttrUtils.forJSON(childMetaNameOrValue)).append('"');
                            ans.append(",\"cId\":\"").append(unfoldedSectionConceptId).append('"');
                            ans.append(",\"rId\":\"").append(relToSectionConceptId).append('"');
                            ans.append(",\"mrId\":\"").append(metaRelationId).append('"');
                            ans.append(",\"").append(nameOrValueAttrName).append("\":\"")
                                    .append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(unfoldedSectionOrFolderConcept)))
                                    .append('"');

                            // Only a top-level entry whose cId appears in the client's list gets a
                            // nested childs fragment. Others are sent without childs, so the
                            // client shows them closed.
                            List<Json> childs = json.at("childs").asJsonList();
                            for (Json jsonObject : childs) {
                                long unfoldedConceptId = jsonObject.at("cId").asLong();
                                if (unfoldedConceptId == unfoldedSectionConceptId) {
                                    ans.append(getFundTreeInfo(unfoldedSectionOrFolderConcept, jsonObject, msg));
                                    break;
                                }
                            }

                            ans.append("},");
                        }
                        // Objects are joined by commas with no surrounding brackets. For two
                        // sections, one opened, the text is "{...,"childs":[...]},{...}" before
                        // compression.
                        if (ans.length() > 0)
                            ans = new StringBuilder(ans.substring(0, ans.length() - 1)); // delete the last ','

                        rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(zip(ans.toString()));
                    } else {
                        rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Получено некорректное значение параметра openedNodes для action=getFundTree " + opendNodesStr, false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр openedNodes или не удалось получить его значение для action=getFundTree", false));
                }
            } else if ("saveTree".equals(action)) {
                String opendNodesStr = msg.getParam("openedNodes", "");
                if (!"".equals(opendNodesStr)) {
                    Json json = Json.read(opendNodesStr);
                    if (!json.isNull()) {
                        // Walks the direct children of the processed inforesource's root. Each
                        // child listed in openedNodes is saved recursively as unfolded, and every
                        // other child is removed from the unfolded set.
                        IRelationInt[] outcomingRelations = processedInforesource.getRoot().getOutcomingRelations();
                        for (IRelationInt outcomingRelation : outcomingRelations) {
                            IConceptInt end = (IConceptInt) outcomingRelation.getEnd();

                            long endId = end.getId();
                            long relToEndId = outcomingRelation.getId();
                            List<Json> childs = json.at("childs").asJsonList();
                            boolean isEndInUnfolded = false;
                            for (Json jsonObject : childs) {
                                long unfoldedConceptId = jsonObject.at("cId").asLong();
                                if (unfoldedConceptId == endId) {
                                    saveInUnfolded(end, relToEndId, jsonObject);
                                    isEndInUnfolded = true;
                                    break;
                                }
                            }

                            // A root child missing from the client tree is folded along with its
                            // relation id. Its descendants are not visited in that case.
                            if (!isEndInUnfolded) removeFromUnfolded(end, relToEndId);
                        }

                        rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("ok", true));
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Получено некорректное значение параметра openedNodes для action=saveTree " + opendNodesStr, false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр openedNodes или не удалось получить его значение для action=saveTree", false));
                }
            } else if ("getBlob".equals(action)) {
                long conceptId;
                try {
                    conceptId = Long.parseLong(msg.getParam("cId", "0"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра cId для action=getBlob", ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра cId для action=getBlob: " + ex.getMessage(), false)); return; }

                IConceptInt blobConcept = getConcept(conceptId);

                if (blobConcept != null) {
                    // Only a terminal value concept of BLOB type is accepted. The Blob's toString
                    // text is sent as the message field of a success object.
                    if (ConceptType.TERMINAL_VALUE == blobConcept.getType() && ValueType.BLOB == blobConcept.getValueType()) {
                        Blob blob = (Blob) blobConcept.getValue();
                        String hexStrConceptValue = blob.toString();
                        rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson(hexStrConceptValue, true));
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Понятие " + blobConcept + " не является терминалом-значением типа " + ValueType.BLOB.toHumanString() + " для action=getBlob", false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=getBlob", false));
                }
            } else if ("getTranslationIr".equals(action)) {
                long cId;
                try {
                    cId = Long.parseLong(msg.getParam("irCid", "0"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра irCid для action=getTranslationIr", ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра irCid для action=getTranslationIr: " + ex.getMessage(), false)); return; }

                IConceptInt concept = getConcept(cId);
                if (concept != null) {
                    // meta=true takes the language inforesource of the meta concept's
                    // inforesource. Otherwise the concept's own inforesource is used. The result
                    // is exported with the simple traversal and not compressed.
                    boolean needTraslationForMeta = "true".equals(msg.getParam("meta", "false"));
                    IInforesourceInt languageResourcesIr = needTraslationForMeta ? (IInforesourceInt) concept.getMetaConcept().getInforesource().getLanguageResourcesIr() : (IInforesourceInt) concept.getInforesource().getLanguageResourcesIr();
                    if (languageResourcesIr != null) {
                        String jsonStr = exportToJson(languageResourcesIr, true, false);

                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(jsonStr);
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Инфоресурсу " + concept.getInforesource() + " не сопоставлен инфоресурс с языковыми переводами (для action=getTranslationIr)", false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр irCid или не удалось получить его значение для action=getTranslationIr", false));
                }
            } else if ("callAgent".equals(action)) {
                String agentCallMode = msg.getParam("agentCallMode", "");
                // First call in a generation: a generation entry is registered under the parent,
                // and the agent is asked to start generating. Unlike the dialog path, no request
                // parameters or files are copied into the message.
                if ("generate".equals(agentCallMode)) {
                    long parentConceptId;
                    try {
                        parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) {
                        L.error("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" + agentCallMode, ex);
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" + agentCallMode + ": " + ex.getMessage(), false));
                        return;
                    }
                    IConceptInt parentC = getConcept(parentConceptId);
                    if (parentC != null) {
                        IConceptGenerator parentConcept = parentC.getGenerator();
                        // Parsed without a try, so a non-numeric mrId leaves the method with
                        // NumberFormatException.
                        long metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));

                        IRelation metaRelation = null;
                        for (IRelation mRel : parentConcept.getPotentialMetaRelations())
                            if (mRel.is(metaRelationId)) metaRelation = mRel;

                        if (metaRelation == null) {
                            rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Не найдено метаотношение для создания понятия под понятием " + parentConcept + " для action=callAgent", false));
                            return;
                        }

                        // create, set data and send message
                        IConcept metaConcept = metaRelation.getBegin();

                        IConceptInt agentCall = getLookupTableAgentCall(metaRelation.getEnd());
                        IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                        String agentName = FundUtils.getInforesourceFullName(agentIr);
                        IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

                        // The entry is registered before the message is sent. The generate dialog
                        // branch and runProduction(GenerateSubnetworkReplyMessage ...) find it
                        // again with findInGeneration using the same parent and meta relation id.
                        // cTyp is passed through as read.
                        IConceptGenerator generationHead = addToGeneration(parentConcept, metaRelationId, msg.getParam("cTyp"));

                        L.info("Отправляю сообщение на порождение внешним агентом \"" + agentName + "\" под понятием " + InforesourcePathes.getPathFromRoot(parentConcept, true));

                        GenerateSubnetworkIntMessage gsm;
                        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
                            gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentName).getInforesource(), mas);
                        else {
                            // A new agent instance is created on every call. Linking it under
                            // "Структура агента" is what lets later dialog submissions reach this
                            // same instance.
                            AgentPtr agentInst = createAgentInstance(agentName);
                            generationHead.generateLink("Структура агента", agentInst.getAgentInforesource());

                            gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
                        }

                        gsm.setData(parentConcept, metaConcept, metaRelationId)
                                .setLookupTableParameters(lookupParams)
                                .setUIAbstractModel(loadUIAbstractModel());
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=" + action + ", agentCallMode=" + agentCallMode, false));
                    }
                } else if (ParamChecker.equalsToSome(agentCallMode, "edit", "view")) {
                    // Starts editing or viewing an existing concept through its agent. The agent
                    // is chosen from the concept's own meta concept, not from an incoming
                    // relation.
                    long conceptId;
                    try {
                        conceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) {
                        L.error("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" + agentCallMode, ex);
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ", agentCallMode=" + agentCallMode + ": " + ex.getMessage(), false));
                        return;
                    }
                    // get immediate concept
                    IConceptInt c = getConcept(conceptId);
                    if (c != null) {
                        IConceptGenerator concept = c.getGenerator();
                        IConcept metaConcept = concept.getMetaConcept();
                        IConceptInt agentCall = getLookupTableAgentCall(metaConcept);
                        IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                        String agentName = FundUtils.getInforesourceFullName(agentIr);
                        IConcept lookupParams = agentCall.getDirectSuccessor("параметры");

                        long rid = 0;
                        try {
                            rid = Long.parseLong(msg.getParam("rId", "0"));
                        } catch (Exception ex) {
                            L.error("Ошибка при получении значения параметра rId для action=" + action + ", agentCallMode=" + agentCallMode, ex);
                            rc.uiReturnStringResultMessage
                                .create(rc.getSender(), loadUIAbstractModel())
                                .setResult(asJson("Ошибка при получении значения параметра rId для action=" + action + ", agentCallMode=" + agentCallMode + ": " + ex.getMessage(), false));
                            return;
                        }
                        // edit registers an editing entry and view an unfolded entry, both keyed
                        // by the concept and rid. The reply handler and the edit/view dialog
                        // branch look these entries up later.
                        IConceptGenerator editionOrUnfoldedHead = "edit".equals(agentCallMode) ? addToEditing(concept, rid) : addToUnfolded(concept, rid, true);
                        L.info("Отправляю сообщение на обработку внешним агентом \"" + agentName + "\" понятия " + InforesourcePathes.getPathFromRoot(concept, true));

                        // The message kind follows agentCallMode directly: edit sends
                        // ProcessSubnetwork and view sends ShowSubnetwork.
                        boolean isModification = "edit".equals(agentCallMode);
                        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
                            if (isModification)
                                new ProcessSubnetworkIntMessage(rc.processSubnetworkResultMessage.create(agentName).getInforesource(), mas)
                                        .setData(concept, rid)
                                        .setLookupTableParameters(lookupParams)
                                        .setUIAbstractModel(loadUIAbstractModel());
                            else
                                new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentName).getInforesource(), mas)
                                        .setData(concept, rid)
                                        .setLookupTableParameters(lookupParams)
                                        .setUIAbstractModel(loadUIAbstractModel());
                        } else {
                            // The new instance is linked under the entry just registered, which is
                            // where the edit/view dialog branch later reads "Структура агента".
                            AgentPtr agentInst = createAgentInstance(agentName);
                            editionOrUnfoldedHead.generateLink("Структура агента", agentInst.getAgentInforesource());

                            if (isModification)
                                new ProcessSubnetworkIntMessage(rc.processSubnetworkResultMessage.create(agentInst).getInforesource(), mas)
                                        .setData(concept, rid)
                                        .setLookupTableParameters(lookupParams)
                                        .setUIAbstractModel(loadUIAbstractModel());
                            else
                                new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentInst).getInforesource(), mas)
                                        .setData(concept, rid)
                                        .setLookupTableParameters(lookupParams)
                                        .setUIAbstractModel(loadUIAbstractModel());
                        }
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=" + action + ", agentCallMode=" + agentCallMode, false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр agentCallMode или не удалось получить его значение для action=callAgent", false));
                }
            } else if ("callAgentDirect".equals(action)) {
                // для вызова внешнего агента по иному, нежели отношение вызова внешнего решателя в рамках порождения подсети
                long conceptId;
                try {
                    // agentId names a concept. Its inforesource is the agent to call, so the agent
                    // is chosen directly, with no lookup table.
                    conceptId = Long.parseLong(msg.getParam("cId", "0"));
                } catch (Exception ex) {
                    L.error("Ошибка при получении значения параметра cId для action=" + action, ex);
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ": " + ex.getMessage(), false));
                    return;
                }
                IConceptInt concept = getConcept(conceptId);
                if (concept != null) {
                    // mrId is parsed without a try and is sent as the meta relation id. No
                    // generation entry is registered, unlike in callAgent.
                    long metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));

                    long agentId;
                    try {
                        agentId = Long.parseLong(msg.getParam("agentId", "0"));
                    } catch (Exception ex) {
                        L.error("Ошибка при получении значения параметра agentId для action=" + action, ex);
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Ошибка при получении значения параметра agentId для action=" + action + ": " + ex.getMessage(), false));
                        return;
                    }
                    IConceptInt agentIdRoot = getConcept(agentId);
                    if (agentIdRoot != null) {
                        IInforesourceInt agentIr = (IInforesourceInt) agentIdRoot.getInforesource();
                        String agentName = FundUtils.getInforesourceFullName(agentIr);

                        L.info("Отправляю сообщение по шаблону GenerateSubnetworkMessage внешнему агенту " + agentName);
                        GenerateSubnetworkIntMessage gsm;
                        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
                            gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentName).getInforesource(), mas);
                        else {
                            AgentPtr agentInst = createAgentInstance(agentName);

                            gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
                        }

                        // The same concept is passed as both head and meta concept, and neither
                        // request parameters nor lookup parameters are attached.
                        gsm.setData(concept, concept, metaRelationId)
                                .setUIAbstractModel(loadUIAbstractModel());
                    } else {
                        rc.uiReturnStringResultMessage
                            .create(rc.getSender(), loadUIAbstractModel())
                            .setResult(asJson("Не найден параметр agentId или не удалось получить его значение для action=" + action, false));
                    }
                } else {
                    rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(asJson("Не найден параметр cId или не удалось получить его значение для action=" + action, false));
                }
            } else {
                // Any action not matched above, after act/action defaulting and folding, gets this
                // error.
                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(asJson("Неожиданное значение параметра action=" + action, false));
            }
        }
    }

	/**
	 * Handles the reply to a generation request: shows a dialog or interface, returns the
	 * generated subnetwork as zipped JSON, or confirms the end of the session.
	 */
	public void runProduction(GenerateSubnetworkReplyMessage message, MedHelper_StemStable.UiParamsMessageResultCreator rc) throws PlatformException {
		// rc.getSender() here is the external agent. Replies meant for the user are therefore
		// created for getUiView() instead.
		GenerateSubnetworkReplyIntMessage msg = new GenerateSubnetworkReplyIntMessage(message.getInforesource(), mas);
		IConcept headConcept = msg.getConcept();
		IConcept metaConcept = msg.getMetaConcept();
		// The meta relation id is a boxed Long, so null and 0 differ. null is an error, 0 ends the
		// session with "ok", and any other value carries a generation result.
		Long metaRelId = msg.getMetaRelationId();
		// есть ли необходимые данные?
		if (headConcept == null || metaConcept == null) {
			// Missing data from the agent is a protocol error and is thrown as MasException
			// instead of being answered as a JSON reply.
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "GenerateSubnetworkReplyMessage с неверными данными. Понятие, от которого выполняется порождение = \"" + headConcept
					+ "\"; метапонятие = \"" + metaConcept + "\". Ни одно из этих данных не может быть null.");
		// найдено ли метаотношение для порождения?
		} else if (metaRelId == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "GenerateSubnetworkReplyMessage с неверными данными. Не удаётся найти метаотношение для порождения, проверьте "
					+ "передаваемые параметры. (Понятие, от которого выполняется порождение = \"" + headConcept + "\"; метапонятие = \"" + metaConcept + "\").");
		// ненулевое метаотношение - обработка результата порождения
		} else if (metaRelId != 0) {
			IConceptInt genConcept = (IConceptInt) msg.getGeneratedConcept();
			IConceptInt iFace = (IConceptInt) msg.getInterface();
			// Looks up the entry that callAgent with agentCallMode=generate registered for this
			// head concept and meta relation id.
			IConceptGenerator generationHead = findInGeneration(headConcept, metaRelId);
			// корректно ли понятие, для которого выполняется порождение?
			if (generationHead == null) {
				throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
						+ "GenerateSubnetworkReplyMessage. По полученным из сообщения данным не удалось найти выполняемое порождение, проверьте "
						+ "передаваемые параметры. (Понятие, от которого выполняется порождение = \"" + headConcept + "\"; метапонятие = \""
						+ metaConcept + "\"; метаотношение: \"" + metaRelId + "\").");
			// должно быть получено ровно одно: порождённое понятие или интерфейс
			} else if (genConcept == null == (iFace == null)) {
				// Parsed as (genConcept == null) == (iFace == null), which is true when both are
				// null or both are present. For example, two nulls give true == true, and the
				// exception is thrown.
				throw new MasException("От стороннего агента " + rc.getSender().getAgentInforesource() + " пришло сообщение по шаблону "
						+ "GenerateSubnetworkReplyMessage с неверными данными: порожденное понятие = \"" + genConcept + "\"; интерфейс = \"" + iFace
						+ "\". Должно быть получено ЛИБО порожденное понятие, ЛИБО интерфейс.");
			// сценарий - интерфейс
			} else if (genConcept == null) {
				// проверка - интерфейс или первичный запрос диалога?
				IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
				// The first outgoing relation of "atrs" must exist. The name of its meta end's
				// inforesource chooses between the initial dialog, other dialogs and HTML
				// rendering.
				IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
				// первичный запрос диалога
				if ("aRdr".equals(elementMetaIr.getName())) {
					// Before the dialog is shown, the action "generate" and the ids of the head
					// concept, meta concept and meta relation are written into the interface's
					// "sats" attributes.
					IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
					// These attribute names match the parameters read by the generate branch of
					// the first runProduction, actionForExternalAgent, cId and mrId, so submitting
					// the dialog continues this generation there.
					sysAttrs.generateWithName("атрибут", "actionForExternalAgent")
						.generateWithValue("значение", "generate");
					sysAttrs.generateWithName("атрибут", "cId")
						.generateWithValue("числовое значение", ((IConceptInt) headConcept).getId());
					sysAttrs.generateWithName("атрибут", "mcId")
						.generateWithValue("числовое значение", ((IConceptInt) metaConcept).getId());
					sysAttrs.generateWithName("атрибут", "mrId")
						.generateWithValue("числовое значение", metaRelId);
					// The interface goes to the user's view, not to the replying agent. The
					// generation entry is kept because the generation is still open.
					rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
				// другие диалоги
				} else if ("aDoB".equals(elementMetaIr.getName())) {
					// Other dialogs are shown as received, without added system attributes.
					rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
				// отображение в виде HTML
				} else {
					Object html = HtmlRender.render(iFace);
					// Only a String render result is returned; any other result creates no reply.
					if (html instanceof String) {
						rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult((String) html);
					}
				}
			// сценарий - обычное порождение
			} else {
				// Both traversal fields are reset because the export methods append into the
				// shared json builder and use visitedConcepts.
				visitedConcepts.clear();
				json = new StringBuilder();
				// The new concept is exported relative to the processed inforesource with external
				// concepts expanded. It must have at least one incoming relation from that
				// inforesource.
				exportRelatedConcept(genConcept, genConcept.getIncomingRelationsFromSameInforesource()[0], (IInforesourceInt) getProcessedInforesource(), true);
				// Drops the last character of the exported object so potentialRels goes inside it;
				// the "]}" appended below closes the array and the object again.
				json.deleteCharAt(json.length() - 1);
				json.append(",\"potentialRels\": [");
				// The potential relations are those of the head concept, so the client can update
				// what may still be generated under it.
				exportPotentialRelations((IConceptInt) headConcept);
				json.append("]}");
				rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(zip(json.toString()));
				// The generation entry is removed only after the reply has been built.
				removeFromGeneration(headConcept, metaRelId);
			}
		// успешное завершение сеанса
		} else {
			// Reached when the agent reports meta relation id 0, which ends the generation
			// session.
			rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(asJson("ok", true));
		}
	}
	
	/**
	 * Handles the reply to editing: either shows the received interface or removes the editing
	 * entry and replies with ok.
	 */
	public void runProduction(ProcessSubnetworkReplyMessage message, MedHelper_StemStable.UiParamsMessageResultCreator rc) throws PlatformException {
		ProcessSubnetworkReplyIntMessage msg = new ProcessSubnetworkReplyIntMessage(message.getInforesource(), mas);
		// The processed concept is required. The interface is optional and decides between showing
		// a dialog and finishing.
		IConcept concept = msg.getConcept();
		IConceptInt iFace = (IConceptInt) msg.getInterface();
		if (concept == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "ProcessSubnetworkReplyMessage с неверными данными. Не указано обрабатываемое понятие.");
		}
		IConceptGenerator editionHead = findFirstInEditing(concept);
		// An editing entry takes priority; the unfolded entry is used only when no editing entry
		// exists.
		IConceptGenerator editionOrUnfoldedHead = editionHead != null ? editionHead : findFirstInUnfolded(concept);
		// Without an editing or unfolded entry the reply cannot be matched to a request, so it is
		// rejected with an exception.
		if (editionOrUnfoldedHead == null) {
			throw new MasException("От стороннего агента \"" + rc.getSender().getAgentInforesource() + "\" пришло сообщение по шаблону "
					+ "ProcessSubnetworkReplyMessage с неверными данными. Обрабатываемое понятие = \"" + concept + "\" не является редактируемым или развернутым.");
		}
		// если получен интерфейс - отображаем пользователю диалог (или интерфейс)
		if (iFace != null) {
			// проверка - интерфейс или первичный запрос диалога?
			IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
			// Same dispatch as the generation reply: the name of the first attribute's meta
			// inforesource chooses the dialog or the HTML rendering.
			IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
			// первичный запрос диалога
			if ("aRdr".equals(elementMetaIr.getName())) {
				// Only actionForExternalAgent=edit and cId are added. On submission the edit
				// branch of the first runProduction sees no rId and picks the meta concept from
				// the incoming relations.
				IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
				sysAttrs.generateWithName("атрибут", "actionForExternalAgent")
					.generateWithValue("значение", "edit");
				sysAttrs.generateWithName("атрибут", "cId")
					.generateWithValue("числовое значение", ((IConceptInt) concept).getId());
				rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
			// другие диалоги
			} else if ("aDoB".equals(elementMetaIr.getName())) {
				rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
			// отображение в виде HTML
			} else {
				Object html = HtmlRender.render(iFace);
				if (html instanceof String) {
					rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult((String) html);
				}
			}
		// иначе - удаляем редактируемое понятие и отправляем json об успешном завершении
		} else {
			// Entries are deleted only when the concept was being edited. A concept that is only
			// unfolded is left in place.
			if (editionHead != null) {
				((IConceptInt) editionHead).delete();
				// For a terminal concept, its unfolded entry is deleted too.
				if (concept.isTerminal()) {
					((IConceptInt) findFirstInUnfolded(concept)).delete();
				}
			}
			// "ok" is sent whether the concept was being edited or only unfolded.
			rc.uiReturnStringResultMessage.create(getUiView(), loadUIAbstractModel()).setResult(asJson("ok", true));
		}
	}
	
	/**
	 * Exports the whole inforesource from its root, with no incoming relation. isSimpleLoad
	 * selects the simple traversal, which ignores loadForExternalConcepts.
	 */
	private String exportToJson(IInforesourceInt exportedInforesource, boolean isSimpleLoad,
			boolean loadForExternalConcepts) throws PlatformException {
		// The root is exported with a null incoming relation, so relId is 0 and the header fields
		// are written. The returned text is not compressed, and callers that need compression call
		// zip themselves.
		visitedConcepts.clear();
		json = new StringBuilder();
		if (isSimpleLoad) {
			exportRelatedConceptSimple(exportedInforesource.getRoot(), null, exportedInforesource);
		} else {
			exportRelatedConcept(exportedInforesource.getRoot(), null, exportedInforesource, loadForExternalConcepts);
		}
		return json.toString();
	}

/**
 * Builds a JSON tree of concepts into the shared json builder. The exporting methods only append
 * to it, so json must be set to a StringBuilder before the first call. The builder and
 * visitedConcepts are shared, so only one export at a time may run on an instance.
 */

    /**
     * Метод, выполняющий выгрузку концептов в формате JSON с раскрытием вложений
     * @param concept концепт, с которого начнется рекурсивная выгрузка
     * @param inRelation входящая связка концепта concept
     * @param exportedInforesource выгружаемый инфоресурс
     * @param loadForExternalConcepts признак того, выполняется ли выгрузка данных для концептов из других ИР
     * @throws PlatformException
     */
    private void exportRelatedConcept(final IConceptInt concept, final IRelationInt inRelation,
                                      final IInforesourceInt exportedInforesource,
                                      boolean loadForExternalConcepts) throws PlatformException {
        // Field order matters. Every field before nodeType ends with a comma, and every field
        // after it starts with one. This keeps the object valid whichever optional flags are
        // emitted.
        json.append("{");
        // 0 marks the starting concept of an export. It is also what the client receives as rId
        // for it.
        long relId = 0;
        if (inRelation != null) {
            relId = inRelation.getId();
        }
        // The header fields (languages, code, path) are written only for the inforesource root
        // when it is reached without an incoming relation (relId 0). If the root is reached again
        // through a relation, it gets no header.
        if (concept.is(exportedInforesource.getRoot()) && relId == 0) {
            // A missing language is both stored on the inforesource through
            // setInforesourceLanguage and written out, so the export can change the inforesource.
            Locale irLang = exportedInforesource.getInforesourceLanguage();
            if (irLang == null) {
                // если язык ИР не указан, проставляем русский
                exportedInforesource.setInforesourceLanguage(irLang = new Locale("ru"));
            }
            // Languages are written as ISO 639-2 codes. For example, Locale "ru" gives "rus".
            json.append("\"irLang\":\"").append(irLang.getISO3Language()).append("\",");
            // uiLang is the language of the current user interface and can differ from irLang.
            json.append("\"uiLang\":\"").append(getCurrentLanguage().getISO3Language()).append("\",");
            json.append("\"irCode\":\"").append(exportedInforesource.getCode()).append("\",");
            json.append("\"pathToIr\":\"")
                    .append(ConceptAndAttrUtils.forJSON(getCachedInforesourceFullPath(exportedInforesource, false))).append("\",");
        }
        long cid = concept.getId();
        // All ids are written as JSON strings, not numbers. A concept with id 42 under relation 7
        // gives "cId":"42","rId":"7".
        json.append('\"').append("cId").append("\":\"").append(cid).append("\",");
        json.append('\"').append("rId").append("\":\"").append(relId).append("\",");
        ConceptType conceptType = concept.getType();
        // Terminal values are sent under "value" and every other concept under "name". The text is
        // escaped with forJSON.
        json.append((ConceptType.TERMINAL_VALUE == conceptType ? "\"value\":\"" : "\"name\":\"")).append(
                ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(concept))).append("\",");
        // With an incoming relation, the meta concept is the end of that relation's meta relation.
        // For the starting concept it comes from the generator.
        IRelationInt inMetaRelation = inRelation != null? inRelation.getMetaRelation(): null;
        IConcept metaConcept = inRelation != null? inMetaRelation.getEnd() :
                concept.getGenerator().getMetaConcept();
        json.append("\"meta\":\"").append(
                ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(metaConcept))).append("\",");

        boolean isTerminal = concept.isTerminal();
        // The closing quote of nodeType is written here with no trailing comma, so every later
        // field must start with ",".
        json.append("\"nodeType\":\"").append(isTerminal? "terminal\"": "noterminal\"");
        if (isTerminal) {
            // Written only for terminals, from the concept's value type name.
            json.append(",\"valueType\":\"").append(concept.getValueType().toString()).append('\"');
        }
        String conceptComment = concept.getComment();
        if (!"".equals(conceptComment)) {
            // An empty comment is left out. A non-empty comment is translated and escaped before
            // it is written.
            json.append(",\"comment\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(conceptComment))).append('\"');
        }
        boolean isMetaInformation = concept.isMetaInformation();
        // The alternative flag is computed from the meta concept and skipped for metainformation
        // concepts.
        if (!isMetaInformation && isAlt((IConceptInt) metaConcept)) {
            json.append(",\"isAlt\":\"true\"");
        }
        if (inRelation != null) {
            // A metainformation concept takes its specifier and restrictor from the incoming
            // relation itself. Any other concept takes them from that relation's meta relation.
            json.append(",\"specifier\":\"").append(isMetaInformation?
                            inRelation.getEndSp().toString(): inRelation.getMetaRelation().getEndSp().toString()).append('\"');
            json.append(",\"restrictor\":\"").append(isMetaInformation?
                            inRelation.getRestrictorType().toString(): inRelation.getMetaRelation().getRestrictorType().toString()).
                    append('\"');
            if (isMetaInformation) {
                String relationComment = inRelation.getComment();
                if (!"".equals(relationComment)) {
                    json.append(",\"rComment\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(relationComment))).append('\"');
                }
            }
        }
        IInforesourceInt conceptIR = (IInforesourceInt) concept.getInforesource();
        // A concept counts as external when it belongs to an inforesource other than the one being
        // exported.
        boolean isExternalConcept = !conceptIR.is(exportedInforesource);
        if (isExternalConcept) {
            json.append(",\"externalConcept\":\"true\"");
            final String externalConceptHint;
            // A root concept gets a hint naming only its inforesource's path. Any other concept
            // also gets its path from the root.
            if (ConceptType.ROOT == conceptType) {
                externalConceptHint = "ссылка на корневое понятие ИР \'" +
                        getCachedInforesourceFullPath(conceptIR, false) + "\'";
            } else {
                externalConceptHint = "ссылка в ИР \'" + getCachedInforesourceFullPath(conceptIR, false) +
                        "\' (путь к понятию: " +  conceptIR.getName() +
                        InforesourcePathes.getPathFromRoot(concept, true) + ")";
            }
            json.append(",\"externalConceptHint\":\"").
                    append(ConceptAndAttrUtils.forJSON(getTranslation(externalConceptHint))).append('\"');
        }
        IConcept origCloneConcept = concept.getOriginalConcept();
        if (origCloneConcept != null) {
            IInforesourceInt originalConceptIR = (IInforesourceInt) origCloneConcept.getInforesource();
            json.append(",\"depClone\":\"true\"");
            final String depCloneHint;
            // When the original lies in the same inforesource, the hint shows only its path.
            // Otherwise it also names the original's inforesource.
            if (conceptIR.is(originalConceptIR)) {
                depCloneHint = "зависимый клон понятия \'" +
                        conceptIR.getName() + InforesourcePathes.getPathFromRoot(origCloneConcept, true) + "\'";
            } else {
                depCloneHint = "зависимый клон понятия из инфоресурса \'" +
                        getCachedInforesourceFullPath(originalConceptIR, false) +
                        " (путь к понятию: " +  originalConceptIR.getName() +
                        InforesourcePathes.getPathFromRoot(origCloneConcept, true) + ")\'";
            }
            json.append(",\"depCloneHint\":\"").
                    append(ConceptAndAttrUtils.forJSON(getTranslation(depCloneHint))).append('\"');
            // The original's id lets the client move to the original concept of a dependent clone.
            json.append(",\"origConceptId\":\"").append(((IConceptInt)origCloneConcept).getId()).append('\"');
        }
        IConcept[] clonedConcepts = concept.getClonedConcepts();
        if (clonedConcepts.length > 0) {
            json.append(",\"hasDepClones\":\"true\"");
            Set<Long> irSet = new HashSet<Long>();
            StringBuilder clonedConceptIds = new StringBuilder();
            for (IConcept cc: clonedConcepts) {
                // Only inforesource ids go into the set, so it counts distinct inforesources. For
                // example, three clones in two inforesources give 3 and 2 in the hint.
                irSet.add(((IInforesourceInt)cc.getInforesource()).getId());
                clonedConceptIds.append(((IConceptInt)cc).getId()).append("; ");
            }
            String depClonesHint = "число понятий зависимых клонов - " + clonedConcepts.length +
                    " (число инфоресурсов - " + irSet.size() + ")";
            // The hint holds only fixed text and two counts, so it is appended without forJSON.
            json.append(",\"depClonesHint\":\"").append(depClonesHint).append("\"");
            // This drops the trailing "; " after the last id. Ids 5 and 9 give "5; 9". It is safe
            // because the array is non-empty.
            json.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).
                    append('\"');
        }
        String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(concept);
        // A non-null brief info sets the hasManyInRels flag and is written as the hint text. null
        // writes neither field.
        if (incomingRelationsBriefInfo != null) {
            json.append(",\"hasManyInRels\":\"true\"");
            json.append(",\"hasManyInRelsHint\":\"").append(incomingRelationsBriefInfo).append('\"');
        }
        // A concept already expanded elsewhere is still written, but is marked reusedConcept and
        // gets no childs. This stops endless recursion on cycles.
        boolean isVisitedConcept = visitedConcepts.contains(cid);
        if (isVisitedConcept) {
            json.append(",\"reusedConcept\":\"true\"");
        }
        // The loop/cycle check needs the parent, so the starting concept is never marked.
        boolean isInLoopOrCycle = inRelation != null && checkLoopOrCycle(inRelation.getBegin(), concept);
        if (isInLoopOrCycle) {
            json.append(",\"inLoopOrCycle\":\"true\"");
        }
        // Concepts whose ids were recorded as unfolded are sent with "open":"true", so the client
        // opens them on load.
        if (unfoldedConceptsIds.contains(cid)) {
            json.append(",\"open\":\"true\"");
        }
        // если такой метаконцепт является ключом в хеш-таблице вызовов агентов, помечаем концепт как агентвызывающий
        if (!isMetaInformation) {
            // The meta concept is looked up in the hashed lookup table, and a match marks the
            // concept as one that calls an agent. Metainformation concepts are never marked.
            IConceptInt agentCall = getHashedLookupTableAgentCall(metaConcept);
            if (agentCall != null) {
                json.append(",\"agentCall\":\"true\"");
            }
        }
        // External concepts are expanded only when loadForExternalConcepts is set. Concepts of the
        // exported inforesource are always expanded.
        boolean loadExternalConcept = loadForExternalConcepts || !isExternalConcept;
        // Terminals, concepts already expanded, and external concepts when expansion is off are
        // all written without a childs key.
        if (!isTerminal && !isVisitedConcept && loadExternalConcept) {
            // The concept is marked visited before its children are exported. A cycle back to it
            // then stops at the reusedConcept branch.
            visitedConcepts.add(cid);
            json.append(",\"childs\":[");
            IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
            if (outcomingRelations.length > 0) {
                for (IRelationInt outcomingRelation : outcomingRelations) {
                    // Each child is written with its own relation as inRelation, so its rId,
                    // specifier and restrictor come from that relation.
                    exportRelatedConcept((IConceptInt) (outcomingRelation.getEnd()), outcomingRelation, exportedInforesource,
                            loadForExternalConcepts);
                    json.append(",");
                }
                // This removes the comma left after the last child. It runs only when at least one
                // child was written.
                json.deleteCharAt(json.length() - 1);
            }
            IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
            // Real children and potential relations share one childs array. A separator is needed
            // only when both parts are non-empty, because exportPotentialRelations writes nothing
            // for an empty array.
            if (outcomingRelations.length > 0 && potentialMetaRelations.length > 0) {
                json.append(',');
            }
            exportPotentialRelations(potentialMetaRelations, concept);
            // Closes the childs array. The object itself is closed by the final append below.
            json.append("]");
        }
        json.append("}");
    }

    /**
     * Метод, выполняющий выгрузку потенциальных связок данного концепта.
     * @param concept концепт
     * @throws ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException
     */
    private void exportPotentialRelations(final IConceptInt concept)
            throws PlatformException {
        // Reads the potential meta relations from the concept and delegates. Callers that already
        // hold the array use the two-argument form to avoid reading it twice.
        IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
        exportPotentialRelations(potentialMetaRelations, concept);
    }

    /**
     * Метод, выполняющий выгрузку потенциальных связок.
     * @param potentialMetaRelations массив потенциальных связок
     * @param concept концепт, для которого выгружаются потенциальные связки
     * @throws ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException
     */
    private void exportPotentialRelations(IRelation[] potentialMetaRelations,
            final IConceptInt concept)
            throws PlatformException {
        // An empty array writes nothing. Without this check, deleteCharAt would remove the
        // caller's "[" or ",".
        if (potentialMetaRelations.length > 0) {
            // Each relation object is followed by a comma, so the output has no surrounding
            // brackets. Callers supply the "[" and "]".
            for (IRelation potentialMetaRelation : potentialMetaRelations) {
                exportPotentialRelation(potentialMetaRelation, concept);
                json.append(",");
            }
            // This drops the comma after the last relation object.
            json.deleteCharAt(json.length() - 1);
        }
    }

    /**
     * Метод, выполняющий экспорт потенциальной связки.
     * @param potentialMetaRelation потенциальная связка
     * @param concept концепт, для которого экспортируется потенциальная связка
     * @throws ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException
     */
    private void exportPotentialRelation(final IRelation potentialMetaRelation,
            final IConceptInt concept)
            throws PlatformException {
        json.append("{");
        // nodeType "rel" separates potential relation entries from concept entries in the same
        // childs array.
        json.append("\"nodeType\":\"rel\",");
        // cId is the owner concept and mrId the meta relation. The createNode, createSubNetwork
        // and callAgent actions read these ids back from the client.
        json.append('\"').append("cId").append("\":\"").append(concept.getId()).append("\",");
        json.append('\"').append("mrId").append("\":\"").append(((IRelationInt)potentialMetaRelation).getId()).
                append("\",");
        IConcept endMetaConcept = potentialMetaRelation.getEnd();
        // emcI carries the id of the meta concept that a new child would be created from.
        json.append('\"').append("emcI").append("\":\"").append(((IConceptInt)endMetaConcept).getId()).append("\",");
        json.append("\"conceptType\":\"").append(endMetaConcept.getType().toString()).append("\",");
        // The name comes from DataConverter and is translated before it is escaped, unlike concept
        // names, which use getConceptNameOrValueWithSortBlob.
        json.append("\"name\":\"").append(ConceptAndAttrUtils.forJSON(
                getTranslation(DataConverter.getConceptNameOrStringedValue(endMetaConcept)))).
                append('\"');
        if (endMetaConcept.isTerminal()) {
            json.append(",\"valueType\":\"").append(endMetaConcept.getValueType().toString()).append('\"');
        }
        // Specifier and restrictor are taken from the potential meta relation itself.
        json.append(",\"specifier\":\"").append(potentialMetaRelation.getEndSp().toString()).append('\"');
        json.append(",\"restrictor\":\"").append(potentialMetaRelation.getRestrictorType().toString()).append('\"');
        // A link copy requires all four conditions. The relation must be a copy specifier that
        // must create a link, going from metainformation to a non-metainformation concept.
        boolean isLinkCopy = potentialMetaRelation.isCopySp() && potentialMetaRelation.mustCreateLink() &&
                potentialMetaRelation.getBegin().isMetaInformation() && !endMetaConcept.isMetaInformation();
        if (isLinkCopy) {
            json.append(",\"isLinkCopy\":\"true\"");
        }
        // Potential relations used for meta-editing are never flagged as agent calls.
        if (!isMetaEditing(potentialMetaRelation)) {
            // если такой метаконцепт является ключом в хеш-таблице вызовов агентов, помечаем связку как агентвызывающую
            IConceptInt agentCall = getHashedLookupTableAgentCall(endMetaConcept);
            if (agentCall != null) {
                json.append(",\"agentCall\":\"true\"");
            }
        }
        json.append("}");
    }

    /**
     * Метод, выполняющий упрощенную выгрузку концептов в формате JSON
     * (без концептов из других ИР).
     * @param concept концепт
     * @param inRelation входящая связка концепта concept
     * @param exportedInforesource выгружаемый инфоресурс
     * @throws PlatformException
     */
    private void exportRelatedConceptSimple(final IConceptInt concept, final IRelationInt inRelation,
                                      final IInforesourceInt exportedInforesource) throws PlatformException {
        // This is a reduced form of exportRelatedConcept. It has no languages, hints, comments or
        // flags for loops, reuse or agents. It never expands external concepts and writes no
        // potential relations.
        json.append("{");
        // As in the full exporter, relId 0 marks the starting concept, and only then is the header
        // written.
        long relId = 0;
        if (inRelation != null) {
            relId = inRelation.getId();
        }
        if (concept.is(exportedInforesource.getRoot()) && relId == 0) {
            // Only the code and path are written in the header. Languages are not part of the
            // simple form.
            json.append("\"irCode\":\"").append(exportedInforesource.getCode()).append("\",");
            json.append("\"pathToIr\":\"")
                    .append(ConceptAndAttrUtils.forJSON(getCachedInforesourceFullPath(exportedInforesource, false))).append("\",");
        }
        long cid = concept.getId();
        json.append('\"').append("cId").append("\":\"").append(cid).append("\",");
        json.append('\"').append("rId").append("\":\"").append(relId).append("\",");
        ConceptType conceptType = concept.getType();
        json.append((ConceptType.TERMINAL_VALUE == conceptType ? "\"value\":\"" : "\"name\":\"")).append(
                ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(concept))).append("\",");

        // The meta field is left out for metainformation concepts. Because of this, the field
        // before nodeType must still end with a comma, which the name/value field does.
        if (!concept.isMetaInformation()) {
            IRelationInt inMetaRelation = inRelation != null? inRelation.getMetaRelation(): null;
            IConcept metaConcept = inRelation != null? inMetaRelation.getEnd() :
                    concept.getGenerator().getMetaConcept();
            json.append("\"meta\":\"").append(
                    ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(metaConcept))).append("\",");
        }

        boolean isTerminal = concept.isTerminal();
        json.append("\"nodeType\":\"").append(isTerminal? "terminal\"": "noterminal\"");
        if (isTerminal) {
            json.append(",\"valueType\":\"").append(concept.getValueType().toString()).append('\"');
        }
        // The same external test as the full exporter, with the receiver and argument swapped.
        boolean isExternalConcept = !exportedInforesource.is(concept.getInforesource());
        if (isExternalConcept) {
            json.append(",\"externalConcept\":\"true\"");
        }
        IConcept origCloneConcept = concept.getOriginalConcept();
        if (origCloneConcept != null) {
            json.append(",\"depClone\":\"true\"");
            // Only the original's id is sent. No hint text is built in the simple form.
            json.append(",\"origConceptId\":\"").append(((IConceptInt)origCloneConcept).getId()).append('\"');
        }
        IConcept[] clonedConcepts = concept.getClonedConcepts();
        if (clonedConcepts.length > 0) {
            json.append(",\"hasDepClones\":\"true\"");
            StringBuilder clonedConceptIds = new StringBuilder();
            for (IConcept cc: clonedConcepts) {
                clonedConceptIds.append(((IConceptInt)cc).getId()).append("; ");
            }
            // The last "; " is cut as in the full exporter. For example, ids 4 and 8 give "4; 8".
            json.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).
                    append('\"');
        }
        String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(concept);
        if (incomingRelationsBriefInfo != null) {
            // Only the flag is written. The brief info text is not.
            json.append(",\"hasManyInRels\":\"true\"");
        }
        // A visited concept is written without childs and without any reuse marker.
        if (!isTerminal && !isExternalConcept && !visitedConcepts.contains(cid)) {
            // Marked before recursion, so a cycle back to this concept writes it again without
            // children.
            visitedConcepts.add(cid);
            json.append(",\"childs\":[");
            IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
            if (outcomingRelations.length > 0) {
                for (IRelationInt outcomingRelation : outcomingRelations) {
                    exportRelatedConceptSimple((IConceptInt) (outcomingRelation.getEnd()), outcomingRelation, exportedInforesource);
                    json.append(",");
                }
                // Removes the comma after the last child. With no children the array stays "[]".
                json.deleteCharAt(json.length() - 1);
            }
            json.append("]");
        }
        json.append("}");
    }

    /**
     * Функция, сохраняющая структуру свернутых/развернутых концептов
     *
     * @param concept концепт, отрисовываемый на дереве
     * @param relToConceptId id его входящей связки
     * @param jsonObject Json-дерево развернутых концептов
     */
    private void saveInUnfolded(IConceptInt concept, long relToConceptId, Json jsonObject) throws PlatformException {
        // The concept is marked unfolded before its children are checked. Each child is then
        // either recursed into or removed from the unfolded set.
        addToUnfolded(concept, relToConceptId, true);
        // Outgoing relations are read after the concept is marked unfolded. A change to
        // addToUnfolded that alters relations would therefore be visible here.
        IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
        for (IRelationInt outcomingRelation : outcomingRelations) {
            IConceptInt child = (IConceptInt) outcomingRelation.getEnd();
            long childId = child.getId();
            long relToChildId = outcomingRelation.getId();
            // jsonObject must hold a "childs" list whose entries each have a "cId". Each child is
            // matched by concept id only, and the first match wins.
            List<Json> childs = jsonObject.at("childs").asJsonList();
            boolean isChildInUnfolded = false;
            for (Json jsonObj : childs) {
                long unfoldedConceptId = jsonObj.at("cId").asLong();
                if (unfoldedConceptId == childId) {
                    saveInUnfolded(child, relToChildId, jsonObj);
                    isChildInUnfolded = true;
                    break;
                }
            }
            // A child missing from the client tree is treated as folded, together with its
            // relation id.
            if (!isChildInUnfolded) {
                removeFromUnfolded(child, relToChildId);
            }
        }
    }

    /**
     * Метод создает json-строку с информацией о детях переданной вершины необходимых для построения дерева в свернутой иерархии на клиенте.
     * Для детей, перечисленных в "childs" объекта jsonObject, информация о их детях добавляется рекурсивно (это нужно для того, чтобы клиент мог раскрыть иерархию дальше).
     */
    private String getFundTreeInfo(final IConceptInt concept, final Json jsonObject, UiParamsMessage msg) throws PlatformException {
        // The filters below narrow the relations to those the fund tree shows for the parent's
        // kind before any child is written.
        IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
        IConcept metaConcept = concept.getGenerator().getMetaConcept();
        // The children are filtered by the kind of the parent. Under a partition only folders are
        // kept. Under a folder or myFund, folders and iruoRootId ends are kept. Any other concept
        // keeps all its outgoing relations. getFundNodeInfo repeats this filter, so keep the two
        // in step.
        if (metaConcept.is(partitionMetaConcept)) {
            List<IRelationInt> outcomingRelationsList = new ArrayList<>();
            for (IRelationInt outcomingRelation : outcomingRelations) {
                if (folderMetaConcept.is(outcomingRelation.getMetaRelationEnd())) {
                    outcomingRelationsList.add(outcomingRelation);
                }
            }
            // Under a partition only children created through the folder meta concept remain. For
            // example, a partition with two folders and one inforesource keeps the two folders.
            outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
        } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
            List<IRelationInt> outcomingRelationsList = new ArrayList<>();
            for (IRelationInt outcomingRelation : outcomingRelations) {
                if (outcomingRelation.getMetaRelationEnd().is(folderMetaConcept)
                        || outcomingRelation.getMetaRelationEnd().is(iruoRootId)) {
                    outcomingRelationsList.add(outcomingRelation);
                }
            }
            // Under a folder or the user's fund, folders and concepts whose meta end is the
            // initial root are kept.
            outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
        }
        // The result is a fragment that starts with a comma and has no surrounding braces, because
        // the recursive call appends it inside the parent child's object after that child's own
        // fields. With no children it is ",\"childs\":[]".
        StringBuilder ans = new StringBuilder(",\"childs\":[");
        if (outcomingRelations.length > 0) {
            for (IRelationInt outcomingRelation : outcomingRelations) {
                // Выделяем основные данные: id ребенка, id связи до ребенка, ребенок, имя/значение ребенка, мета-понятие ребенка
                IConceptInt child = (IConceptInt) outcomingRelation.getEnd();
                long childId = child.getId();
                long relToChildId = outcomingRelation.getId();
                IRelationInt metaRelation = outcomingRelation.getMetaRelation();
                long metaRelationId = metaRelation.getId();
                IConcept childMeta = metaRelation.getEnd();
                // Meta-editing or copy relations keep childMetaNameOrValue empty, so the client
                // gets "meta":"".
                boolean isMetaEditing = isMetaEditing(metaRelation);
                String childMetaNameOrValue = "";
                // When the meta-relation is edited or copied, the name stays empty and the client
                // receives "meta":"".
                if (!isMetaEditing && !metaRelation.isCopySp()) {
                    // если не нужно редактировать мета-связь
                    if (childMeta.is(iruoRootId)) {
                        if (child.getType() == ConceptType.ROOT) {
                            // For a root child, the meta name is the root of its meta
                            // inforesource, since the relation's meta end is only the initial
                            // root.
                            childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(((IInforesourceInt) child.getInforesource().getMetaInforesource()).getRoot());
                        } else {
                            // A non-root child is expected to have at least one incoming relation
                            // from its own inforesource. The first one supplies the meta name, and
                            // an empty array throws here.
                            childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(child.getIncomingRelationsFromSameInforesource()[0].getMetaRelationEnd());
                        }
                    } else {
                        childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(childMeta);
                    }
                }
                ans.append("{");
                ans.append("\"nodeType\":\"").append(child.isTerminal() ? "terminal\"" : "noterminal\"");
                ans.append(",\"cId\":\"").append(childId).append('"');
                ans.append(",\"rId\":\"").append(relToChildId).append('"');
                ans.append(",\"mrId\":\"").append(metaRelationId).append('"');
                // Terminal values are sent under the "value" key and all other concepts under
                // "name".
                ans.append((ConceptType.TERMINAL_VALUE == child.getType()) ? ",\"value\":\"" : ",\"name\":\"").append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(child))).append('"');
                ans.append(",\"meta\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(childMetaNameOrValue))).append('"');
                // saveLink is written when canSaveLinkToConcept allows it for this relation, with
                // an empty string and the request message as its last two arguments.
                boolean canSaveLink = canSaveLinkToConcept(outcomingRelation, metaRelation, "", msg);
                if (canSaveLink) {
                    ans.append(",\"saveLink\":\"true\"");
                }
                IConcept originalConcept = child.getOriginalConcept();
                if (originalConcept != null) {
                    IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept.getInforesource();
                    IInforesource childConceptIR = child.getInforesource();
                    ans.append(",\"depClone\":\"true\"");
                    String depCloneHint;
                    // If the clone lives in the same inforesource as its original, the hint gives
                    // only the inforesource name and the path. Otherwise it also gives the full
                    // path of the original's inforesource.
                    if (childConceptIR.is(originalConceptIR)) {
                        depCloneHint = "зависимый клон понятия '" + childConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + '\'';
                    } else {
                        depCloneHint = "зависимый клон понятия из инфоресурса '"
                                + getCachedInforesourceFullPath(originalConceptIR, false)
                                + " (путь к понятию: " + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + ")'";
                    }
                    ans.append(",\"depCloneHint\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(depCloneHint))).append('"');
                    ans.append(",\"origConceptId\":\"").append(((IConceptInt) originalConcept).getId()).append('"');
                }
                IConcept[] clonedConcepts = child.getClonedConcepts();
                if (clonedConcepts.length > 0) {
                    ans.append(",\"hasDepClones\":\"true\"");
                    // The set counts distinct inforesources of the clones. For example, 3 clones
                    // spread over 2 inforesources give "... - 3 (... - 2)".
                    Set<Long> irSet = new HashSet<>();
                    StringBuilder clonedConceptIds = new StringBuilder();
                    for (IConcept cc : clonedConcepts) {
                        irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
                        clonedConceptIds.append(((IConceptInt) cc).getId()).append("; ");
                    }
                    String depClonesHint = "число понятий зависимых клонов - " + clonedConcepts.length
                            + " (число инфоресурсов - " + irSet.size() + ")";
                    ans.append(",\"depClonesHint\":\"").append(depClonesHint).append("\"");
                    // This cuts the trailing "; " separator. It is valid only because the array is
                    // non-empty; for example ids 5 and 7 give "5; 7; ", which becomes "5; 7".
                    ans.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).append('"');
                }
                String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(child);
                // Only the presence of the brief info is reported to the client, not its text.
                if (incomingRelationsBriefInfo != null) {
                    ans.append(",\"hasManyInRels\":\"true\"");
                }
                // The list is read for every child, and jsonObject must contain a "childs" array
                // whose entries carry "cId".
                List<Json> childs = jsonObject.at("childs").asJsonList();

                // ищем того ребенка, о котором запрашивается информация и записываем полученную строку в "childs" этого ребенка
                for (Json jsonObj : childs) {
                    long unfoldedConceptId = jsonObj.at("cId").asLong();
                    // Only the first child whose cId matches gets a nested "childs" list. Children
                    // not listed in jsonObject get no "childs" key, so the client sees them
                    // collapsed. Each listed entry must itself carry a "childs" array, because the
                    // recursive call reads it unconditionally.
                    if (unfoldedConceptId == childId) {
                        // Ответ от этого метода попадает обратно в этот же метод, который рекурсивно формирует json
                        ans.append(getFundTreeInfo(child, jsonObj, msg));
                        break;
                    }
                }
                // Each child object is closed and followed by a comma. Any nested childs fragment
                // was appended just before the closing brace.
                ans.append("},");
            }
            // This drops the trailing comma after the last object. It runs only when at least one
            // child was written, so an empty list stays "[]".
            ans = new StringBuilder(ans.substring(0, ans.length() - 1));
        }
        ans.append("]");
        return ans.toString();
    }

    /**
     * Создает json-строку с информацией о детях переданной вершины
     */
    private String getFundNodeInfo(final IConceptInt concept, UiParamsMessage msg) throws PlatformException {
        // Applies the same filters as getFundTreeInfo, but returns one level of children as a
        // bracketed JSON array and never recurses.
        IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
        IConcept metaConcept = concept.getGenerator().getMetaConcept();
        if (metaConcept.is(partitionMetaConcept)) {
            List<IRelationInt> outcomingRelationsList = new ArrayList<>();
            for (IRelationInt outcomingRelation : outcomingRelations) {
                if (folderMetaConcept.is(outcomingRelation.getMetaRelationEnd())) {
                    outcomingRelationsList.add(outcomingRelation);
                }
            }
            outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
        } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
            List<IRelationInt> outcomingRelationsList = new ArrayList<>();
            for (IRelationInt outcomingRelation : outcomingRelations) {
                if (outcomingRelation.getMetaRelationEnd().is(folderMetaConcept)
                        || outcomingRelation.getMetaRelationEnd().is(iruoRootId)) {
                    outcomingRelationsList.add(outcomingRelation);
                }
            }
            outcomingRelations = outcomingRelationsList.toArray(new IRelationInt[outcomingRelationsList.size()]);
        }

        // The array opens here and closes after the loop, so a concept without visible children
        // gives "[]".
        StringBuilder ans = new StringBuilder("[");
        if (outcomingRelations.length > 0) {
            for (IRelationInt outcomingRelation : outcomingRelations) {
                // Выделяем основные данные: id ребенка, id связи до ребенка, ребенок, имя/значение ребенка, мета-понятие ребенка
                IConceptInt child = (IConceptInt) outcomingRelation.getEnd();
                long childId = child.getId();
                long relToChildId = outcomingRelation.getId();
                IRelationInt metaRelation = outcomingRelation.getMetaRelation();
                long metaRelationId = metaRelation.getId();
                IConcept childMeta = metaRelation.getEnd();
                boolean isMetaEditing = isMetaEditing(metaRelation);
                String childMetaNameOrValue = "";
                if (!isMetaEditing && !metaRelation.isCopySp()) {
                    // если не нужно редактировать мета-связь
                    if (childMeta.is(iruoRootId)) {
                        if (child.getType() == ConceptType.ROOT) {
                            childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(((IInforesourceInt) child.getInforesource().getMetaInforesource()).getRoot());
                        } else {
                            childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(child.getIncomingRelationsFromSameInforesource()[0].getMetaRelationEnd());
                        }
                    } else {
                        childMetaNameOrValue = DataConverter.getConceptNameOrStringedValue(childMeta);
                    }
                }
                ans.append("{");
                ans.append("\"nodeType\":\"").append(child.isTerminal() ? "terminal\"" : "noterminal\"");
                ans.append(",\"cId\":\"").append(childId).append('"');
                ans.append(",\"rId\":\"").append(relToChildId).append('"');
                ans.append(",\"mrId\":\"").append(metaRelationId).append('"');
                ans.append((ConceptType.TERMINAL_VALUE == child.getType()) ? ",\"value\":\"" : ",\"name\":\"").append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(child))).append('"');
                ans.append(",\"meta\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(childMetaNameOrValue))).append('"');
                // The saveLink decision is the same call getFundTreeInfo makes, so a node loaded
                // alone and in a tree carries the same flag.
                boolean canSaveLink = canSaveLinkToConcept(outcomingRelation, metaRelation, "", msg);
                if (canSaveLink) {
                    ans.append(",\"saveLink\":\"true\"");
                }
                IConcept originalConcept = child.getOriginalConcept();
                if (originalConcept != null) {
                    IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept.getInforesource();
                    IInforesource childConceptIR = child.getInforesource();
                    ans.append(",\"depClone\":\"true\"");
                    String depCloneHint;
                    if (childConceptIR.is(originalConceptIR)) {
                        depCloneHint = "зависимый клон понятия '" + childConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + '\'';
                    } else {
                        depCloneHint = "зависимый клон понятия из инфоресурса '"
                                + getCachedInforesourceFullPath(originalConceptIR, false)
                                + " (путь к понятию: " + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + ")'";
                    }
                    ans.append(",\"depCloneHint\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(depCloneHint))).append('"');
                    ans.append(",\"origConceptId\":\"").append(((IConceptInt) originalConcept).getId()).append('"');
                }
                IConcept[] clonedConcepts = child.getClonedConcepts();
                if (clonedConcepts.length > 0) {
                    ans.append(",\"hasDepClones\":\"true\"");
                    Set<Long> irSet = new HashSet<>();
                    StringBuilder clonedConceptIds = new StringBuilder();
                    for (IConcept cc : clonedConcepts) {
                        irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
                        clonedConceptIds.append(((IConceptInt) cc).getId()).append("; ");
                    }
                    String depClonesHint = "число понятий зависимых клонов - " + clonedConcepts.length
                            + " (число инфоресурсов - " + irSet.size() + ")";
                    ans.append(",\"depClonesHint\":\"").append(depClonesHint).append("\"");
                    ans.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).append('"');
                }
                String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(child);
                if (incomingRelationsBriefInfo != null) {
                    ans.append(",\"hasManyInRels\":\"true\"");
                }
                ans.append("},");
            }
            // Removes the comma after the last child object. It runs only when at least one was
            // written.
            ans = new StringBuilder(ans.substring(0, ans.length() - 1));
        }
        ans.append("]");
        return ans.toString();
    }

    /**
     * Записывает дату последней модификации обрабатываемого инфоресурса в текущее состояние, создавая при необходимости
     * хранящее ее понятие
     */
    private void setLastModificationDateToLocal(IInforesource processedInforesource) throws PlatformException {
        // Without a current state nothing is recorded and no error is raised.
        IConceptInt currentState = getCurrentState();
        if (currentState != null) {
            IConceptInt lastModificationDate = currentState
                    .getDirectSuccessorByMeta("дата последней модификации инфоресурса");
            // The holder concept is created on first use and updated in place afterwards, so the
            // state keeps at most one such value.
            if (lastModificationDate == null) {
                ((IConceptGenerator) currentState).generateWithValue("дата последней модификации инфоресурса",
                        processedInforesource.getDate());
            } else {
                // The existing value is overwritten with the inforesource's current date.
                lastModificationDate.getEditor().setValue(processedInforesource.getDate());
            }
        }
    }

    /**
     * Возвращает дату последней модификации, сохраненную в текущем состоянии (см. setLastModificationDateToLocal)
     */
    private Date getLastModificationDateFromLocal() throws PlatformException {
        IConceptInt currentState = getCurrentState();
        if (currentState != null) {
            IConcept lastModificationDate = currentState.getDirectSuccessorByMeta("дата последней модификации инфоресурса");
            if (lastModificationDate != null) {
                // The value was stored from getDate() in setLastModificationDateToLocal, hence the
                // cast. Null means no state or no value was saved yet.
                return (Date) lastModificationDate.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the relations from the fund root to the sections the client may see. In enforced
     * edit mode these are all partitions. Otherwise they are the current section followed by the
     * two common sections, in that order.
     */
    private IRelationInt[] getOutRelationsToSections() throws PlatformException {
        // The sections are taken from the outgoing relations of fundRoot. Both branches return a
        // new array built from them.
        IRelationInt[] outRelations = fundRoot.getOutcomingRelations();
        // In enforced edit mode every partition under fundRoot is returned in fundRoot's order,
        // and the named sections are not consulted.
        if (isEnforceEditMode) {
            List<IRelationInt> outRelationsToSections = new ArrayList<>();
            for (IRelationInt rel : outRelations) {
                if (partitionMetaConcept.is(rel.getMetaRelationEnd())) {
                    outRelationsToSections.add(rel);
                }
            }
            outRelations = outRelationsToSections.toArray(new IRelationInt[outRelationsToSections.size()]);
        } else {
            List<IRelationInt> outRelationsToSections = new ArrayList<>();
            // The first segment of the full path of the processed inforesource is its top-level
            // section name.
            String currentSectionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];

            List<String> sectionNames = new ArrayList<>();
            // This keeps the current section from being listed twice when it is itself one of the
            // two common sections.
            if (!"Проблемно-независимая предметная область".equals(currentSectionName) &&
                    !"Платформа IACPaaS".equals(currentSectionName)) {
                sectionNames.add(currentSectionName);
            }
            sectionNames.add("Проблемно-независимая предметная область");
            sectionNames.add("Платформа IACPaaS");

            for (String sectionName : sectionNames) {
                // Each section is looked up by name under fundRoot. The result order is the
                // current section first, then the two common sections.
                IRelationInt relToSection = fundRoot.getOutcomingRelation(sectionName);
                // Sections missing under the fund root are skipped, so the array may be shorter
                // than sectionNames or empty.
                if (relToSection != null) {
                    outRelationsToSections.add(relToSection);
                }
            }

            outRelations = outRelationsToSections.toArray(new IRelationInt[outRelationsToSections.size()]);
        }
        return outRelations;
    }

    /**
     * Упаковывает сообщение и признак успеха в json-строку
     */
    private String asJson(String message, boolean isSuccess) {
        // This local Json hides the json builder field, so asJson never touches the export buffer.
        Json json = Json.object();
        // "success" is sent as the string "true" or "false", not as a JSON boolean.
        json.set("success", Boolean.toString(isSuccess));
        // Escaping is done by the Json library, so messages may contain quotes. asJson("ok", true)
        // gives an object with success "true" and message "ok".
        json.set("message", message);
        return json.toString();
    }

    // Сжимает строку gzip-ом и кодирует результат в Base64
    private String zip(String jsonStr) {
        // The initial capacity is only a size hint, and the buffer grows if the output is larger.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(jsonStr.length())) {
            // The inner try closes the gzip stream before the buffer is read, which writes the
            // gzip trailer; reading the bytes inside the inner block would give truncated,
            // unreadable output.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                // The text is encoded as UTF-8 before compression, so the client must decode
                // Base64, gunzip, and read the bytes as UTF-8.
                gzipOutputStream.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            }
            // Standard Base64 of the complete gzip stream, read after the inner try has closed it.
            return DatatypeConverter.printBase64Binary(byteArrayOutputStream.toByteArray());
        } catch (IOException ex) {
            // IOException is rethrown unchecked, so callers of zip need no throws clause.
            throw new RuntimeException("Не удалось сжать json-строку", ex);
        }
    }

    /**
     * True only when the running service's solver inforesource has exactly this full name in the
     * edit/view folder.
     */
    private boolean isExIwvJSService() throws StorageException {
        // Compares the solver inforesource's full name with the edit/view folder path joined to
        // the viewer's name. Any other solver counts as the editable service.
        return Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME,
                "Расширяемый просмотрщик инфоресурсов JavaScript")
                .equals(FundUtils.getInforesourceFullName(((ISolverInt) (runningService.getService()).getSolver())
                        .getSolverInforesource()));
    }

    /**
     * Only the first outgoing meta-relation is inspected, and a concept with none is never treated
     * as an alternative.
     */
    private boolean isAlt(IConceptInt metaConcept) throws StorageException {
        // The meta concept's outgoing relations in the meta level are read. Only the first one's
        // meta end is compared with altVariantConceptId.
        List<IRelationInt> outMetaRelations = getOutRelationsInMeta(metaConcept);
        if (outMetaRelations.size() > 0) {
            return outMetaRelations.get(0).getMetaRelationEnd().is(altVariantConceptId);
        }
        return false;
    }

}

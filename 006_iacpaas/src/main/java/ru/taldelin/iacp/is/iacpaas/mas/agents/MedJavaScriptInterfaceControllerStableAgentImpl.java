package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkIntMessage;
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
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceJSONImporter;

public class MedJavaScriptInterfaceControllerStableAgentImpl extends MedHelper_ActStable {
    public static final Logger L = LoggerFactory.getLogger(MedJavaScriptInterfaceControllerStableAgentImpl.class);
    private StringBuilder json;

    static {
        describeAgentProductionsSimple(MedJavaScriptInterfaceControllerStableAgentImpl.class);
    }

    public MedJavaScriptInterfaceControllerStableAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        unfoldedConceptsIds = new ArrayList<>();
        needTranslation = false;
    }

    // dispatches a request of the JavaScript editor by its action parameter
    public void runProduction(UiParamsMessage message, MedHelper_StemStable.UiParamsMessageResultCreator rc) throws PlatformException {
        UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);

        IInforesource irUI = msg.getUIAbstractModel();
        saveUIAbstractModel(irUI);
        ui = new UiBuildHelper(irUI);

        String solver;
        if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
            rc.uiShowWindowResultMessage
                .create(rc.getSender(), loadUIAbstractModel())
                .setInterface(ui.text("У Вас отсутствуют запущенные сервисы для решателя \"" + solver + "\"."));
            return;
        }

        String action = msg.getParam("act");
        if (action == null) action = msg.getParam("action");
        if (action == null) action = "init";
        if (ParamChecker.equalsToSome(action, "submit", "raw", "show")) action = "init";

        String actionForExternalAgent = msg.getParam("actionForExternalAgent", "none");
        if ("generate".equals(actionForExternalAgent)) {
            long parentConceptId;
            try {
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
                long metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));

                IRelation metaRelation = null;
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

                IConceptInt lookupTableAgentCall = getLookupTableAgentCall(metaRelation.getEnd());
                IInforesourceInt agentIr = (IInforesourceInt) lookupTableAgentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                IConcept lookupParams = lookupTableAgentCall.getDirectSuccessor("параметры");
                String agentFullName = FundUtils.getInforesourceFullName(agentIr);

                L.info("Отправляю сообщение на порождение внешним агентом под понятием " + InforesourcePathes.getPathFromRoot(parentConcept, true));

                GenerateSubnetworkIntMessage gsm;
                if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
                    gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentFullName).getInforesource(), mas);
                else {
                    IConceptInt g = (IConceptInt) findInGeneration(parentConcept, metaRelationId);
                    gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(mas.getAgentPtr(
                            g.getDirectSuccessorByMeta("Структура агента").getInforesource())).getInforesource(), mas);
                }

                gsm.setData(parentConcept, metaConcept, metaRelationId)
                        .setParams(msg).setFiles(msg)
                        .setLookupTableParameters(lookupParams)
                        .setUIAbstractModel(loadUIAbstractModel());
            } else {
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
            IConceptInt concept = getConcept(conceptId);
            if (concept != null) {
                // find the meta concept of the incoming relation
                long relId = 0;
                IConcept mc = null;

                String relIdParam = msg.getParam("rId", "");
                if ("".equals(relIdParam)) {
                    long iruoRootId = IacpaasToolboxImpl.get().storage().getInitialInforesource().getRoot().getId();
                    for (IRelationInt r : concept.getIncomingRelations()) {
                        mc = r.getMetaRelationEnd();
                        if (!mc.is(iruoRootId)) break;
                    }
                } else {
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

                IConceptInt editionHead = (IConceptInt) findFirstInEditing(concept);
                boolean isModification = editionHead != null;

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
                    if (isModification)
                        new ProcessSubnetworkIntMessage(rc.processSubnetworkResultMessage.create(mas.getAgentPtr(editionHead.getDirectSuccessorByMeta("Структура агента").getInforesource())).getInforesource(), mas)
                                .setData(concept, relId)
                                .setParams(msg).setFiles(msg)
                                .setLookupTableParameters(lookupParameters)
                                .setUIAbstractModel(loadUIAbstractModel());
                    else {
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
                setLastModificationDateToLocal(processedInforesource);

                String agentInternalName = msg.getParam("agentInternalName", "MedJavaScriptInterfaceControllerStableAgent");
                String jsFileName = msg.getParam("jsfilename", "InfoeditorInit");
                Map<String, Object> jsParams = msg.getAllParams();
                jsParams.remove("action");
                jsParams.put("wmode", "direct");
                jsParams.put("isViewOnlyMode", isExIwvJSService());

                rc.uiShowWindowResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setInterface(ui.js(agentInternalName,
                                jsFileName,
                                800, 750,
                                jsParams));
            } else if ("load".equals(action)) {
                String jsonStr = exportToJson(processedInforesource, false, true);
                jsonStr = zip(jsonStr);

                rc.uiReturnStringResultMessage
                        .create(rc.getSender(), loadUIAbstractModel())
                        .setResult(jsonStr);
            } else if ("loadSubNetwork".equals(action) || "loadExternalSubNetwork".equals(action)) {
                long subNetworkRootId = 0;
                try {
                    subNetworkRootId = Long.parseLong(msg.getParam("subRootId", "0"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра subRootId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра subRootId для action=" + action + ": " + ex.getMessage(), false)); }

                IConceptInt subNetworkRoot = getConcept(subNetworkRootId);
                if (subNetworkRoot != null) {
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
                    number = Byte.parseByte(msg.getParam("number"));
                } catch (Exception ex) { L.error("Ошибка при получении значения параметра number для action=getOwnIr", ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра number для action=getOwnIr: " + ex.getMessage(), false)); return; }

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
                if (!isExIwvJSService()) {

                    long parentConceptId;
                    try {
                        parentConceptId = Long.parseLong(msg.getParam("cId", "0"));
                    } catch (Exception ex) { L.error("Ошибка при получении значения параметра cId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра cId для action=" + action + ": " + ex.getMessage(), false)); return; }
                    IConceptInt parentConcept = getConcept(parentConceptId);

                    if (parentConcept != null) {
                        IConceptInt generatedConcept = null;

                        boolean openGenerationForm = true;
                        boolean createNode = "createNode".equals(action);
                        if (createNode) {
                            IConceptGenerator parentConceptGenerator = parentConcept.getGenerator();
                            long metaRelId;
                            try {
                                metaRelId = Long.parseLong(msg.getParam("mrId", "0"));
                            } catch (Exception ex) { L.error("Ошибка при получении значения параметра mrId для action=" + action, ex); rc.uiReturnStringResultMessage.create(rc.getSender(), loadUIAbstractModel()).setResult(asJson("Ошибка при получении значения параметра mrId для action=" + action + ": " + ex.getMessage(), false)); return; }

                            for (IRelation metaRel : parentConcept.getPotentialMetaRelations()) {
                                if (metaRel.is(metaRelId) && (metaRel.isCopySp() || metaRel.isSeqSp())) {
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
                                cr = generateRelationAndConcept(msg);
                                if (cr != null) generatedConcept = cr.concept;
                            }
                            performAutoGeneration(msg, rc);

                            if (generatedConcept != null) {
                                visitedConcepts.clear();
                                json = new StringBuilder();
                                exportRelatedConcept(generatedConcept, cr != null ? cr.inRelation : generatedConcept.getIncomingRelationsFromSameInforesource()[0], processedInforesource, true);
                                json.deleteCharAt(json.length() - 1);
                                json.append(",\"potentialRels\": [");
                            } else {
                                json = new StringBuilder();
                                json.append("{\"potentialRels\": [");
                            }

                            exportPotentialRelations(parentConcept);
                            json.append("]}");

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

                            IConceptInt metaParent = (IConceptInt) metaRelation.getBegin();
                            String jsonContent = msg.getParam("jsonContent", "");

                            if (!"".equals(jsonContent)) {
                                try {
                                    Json jsonParent = Json.read(jsonContent);
                                    L.trace("parentConceptGenerator (3-ий параметр вызова importConceptsFromJSON) = " + parentConceptGenerator + ", metaParent (4-ый параметр вызова importConceptsFromJSON) = " + metaParent);
                                    new InforesourceJSONImporter().importConceptsFromJSON(jsonParent, "successors", parentConceptGenerator, metaParent);

                                    visitedConcepts.clear();
                                    json = new StringBuilder();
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

                    if (delRelId != 0 && concept != null && CacheObject.exists(delRelId)) {
                        try {
                            IRelationInt[] outcomingRelations = concept.getOutcomingRelations();

                            for (IRelationInt outRelation : outcomingRelations) {
                                if (outRelation.is(delRelId)) {
                                    IConcept endC = outRelation.getEnd();
                                    IConceptGenerator unfolded;
                                    if ((unfolded = findInUnfolded(endC, delRelId)) != null)
                                        ((IConceptInt) unfolded).delete();
                                    outRelation.delete();
                                    break;
                                }
                            }

                            Map<Long, IConcept> autoGeneratedConcepts = performAutoGeneration(msg, rc);

                            boolean needAllSubNetwork = Boolean.parseBoolean(msg.getParam("needAllSubNetwork", "false"));
                            json = new StringBuilder();
                            if (needAllSubNetwork) {
                                visitedConcepts.clear();
                                exportRelatedConcept(concept, null, processedInforesource, true);
                            } else {
                                json.append("{\"childs\": [");
                                IRelationInt[] outcomingRelations1 = concept.getOutcomingRelations();
                                if (outcomingRelations1.length > 0 && autoGeneratedConcepts.size() > 0) {
                                    visitedConcepts.clear();
                                    for (IRelationInt outcomingRelation : outcomingRelations1) {
                                        IConceptInt directSuccessor = (IConceptInt) outcomingRelation.getEnd();

                                        if (autoGeneratedConcepts.containsKey(directSuccessor.getId())) {
                                            exportRelatedConcept(directSuccessor, outcomingRelation, processedInforesource, true);
                                            json.append(",");
                                        }
                                    }
                                    json.deleteCharAt(json.length() - 1);
                                }

                                IRelation[] potentialMetaRelations = concept.getPotentialMetaRelations();
                                if (outcomingRelations1.length > 0 && autoGeneratedConcepts.size() > 0 && potentialMetaRelations.length > 0) {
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

                        boolean riseRelation = Boolean.parseBoolean(msg.getParam("rRel", "true"));
                        boolean full = Boolean.parseBoolean(msg.getParam("full", "false"));

                        IConceptEditor cEditor = concept.getEditor();
                        try {
                            boolean success = riseRelation ? cEditor.riseOutcomingRelation(outRelation, full) : cEditor.sinkOutcomingRelation(outRelation, full);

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
                boolean isAdmSys2 = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys();
                String path = isAdmSys2 ? FundUtils.getInforesourcePathInUserFund(processedInforesource, ((IRunningServiceInt) runningService).getUser()) : FundUtils.getInforesourcePath(processedInforesource);

                StringBuilder ans = new StringBuilder("{");
                ans.append("\"path\":\"").append(path).append("\",");

                String[] pathElems = Pathes.split(path);
                String[] pathElements = isAdmSys2 ? Arrays.copyOfRange(pathElems, 2, pathElems.length) : Arrays.copyOf(pathElems, pathElems.length);

                IConceptInt myFundRoot = ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд");
                IConceptInt c = isAdmSys2 ? myFundRoot : fundRoot;
                StringBuilder pathIds = new StringBuilder();

                for (String pathElem : pathElements) {
                    c = c.getDirectSuccessor(pathElem);
                    pathIds.append(c.getId()).append("/");
                }

                if (pathIds.length() > 0)
                    pathIds = new StringBuilder(pathIds.substring(0, pathIds.length() - 1)); // delete the last '/'

                ans.append("\"pathIds\":\"").append(pathIds).append("\",");

                IRelationInt[] outRelationsToItems = isAdmSys2 ? myFundRoot.getOutcomingRelations() : getOutRelationsToSections();
                ans.append("\"items\":\"");
                for (IRelationInt relToItem : outRelationsToItems) {
                    ans.append(ConceptAndAttrUtils.forJSON(getConceptNameOrValueWithSortBlob(relToItem.getEnd()))).append(',');
                }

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
                String opendNodesStr = msg.getParam("openedNodes", "");
                if (!"".equals(opendNodesStr)) {
                    Json json = Json.read(opendNodesStr);
                    if (!json.isNull()) {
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

                        IConceptGenerator generationHead = addToGeneration(parentConcept, metaRelationId, msg.getParam("cTyp"));

                        L.info("Отправляю сообщение на порождение внешним агентом \"" + agentName + "\" под понятием " + InforesourcePathes.getPathFromRoot(parentConcept, true));

                        GenerateSubnetworkIntMessage gsm;
                        if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null)
                            gsm = new GenerateSubnetworkIntMessage(rc.generateSubnetworkResultMessage.create(agentName).getInforesource(), mas);
                        else {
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
                        }
                        IConceptGenerator editionOrUnfoldedHead = "edit".equals(agentCallMode) ? addToEditing(concept, rid) : addToUnfolded(concept, rid, true);
                        L.info("Отправляю сообщение на обработку внешним агентом \"" + agentName + "\" понятия " + InforesourcePathes.getPathFromRoot(concept, true));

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
                rc.uiReturnStringResultMessage
                    .create(rc.getSender(), loadUIAbstractModel())
                    .setResult(asJson("Неожиданное значение параметра action=" + action, false));
            }
        }
    }
}

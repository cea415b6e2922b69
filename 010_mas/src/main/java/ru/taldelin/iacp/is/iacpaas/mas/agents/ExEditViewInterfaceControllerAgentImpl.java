/*
 * Handles the user-interface messages of an inforesource editor agent. Each runProduction overload
 * takes one message type, changes the processed inforesource or the agent's session state
 * (editing, generation, unfolding and inverting entries, link-mode states), and then mostly ends
 * in goToNavigation to rebuild the page. Edit handlers usually act only when isIwvService() is
 * false and the target concept belongs to getProcessedInforesource(). Failed saves are not
 * rethrown; the error and the user's inputs are written into the matching edit, generation or link
 * entry. Three reply handlers take answers from external agents and navigate only when
 * decreaseExternalCallsCount() returns true.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessAddContextMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessCancelConceptForDependCloneMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessCancelEditMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessCancelGenerationMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessCancelInvertSetRelTypeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessDelContextMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessDeleteMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessExcludeFromFundMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessImportFromFileMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessInvertSetRelTypeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessMoveOutcomingRelationMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessNavigateForLinkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessOpenContextMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessOpenEditorMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessOpenExtIrSelectionMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessOpenGeneratorMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessRemoveExtIrMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessRemoveOperationsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSaveAfterEditMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSaveAfterGenerateMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSaveAfterOriginalConceptSelectionMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSaveAfterUploadForEditionMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSaveAfterUploadForGenerationMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSetExtIrMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSwitchAutoGenerateMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSwitchLockStateMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessSwitchPrivacyStateMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessUploadOperationsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessUserMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.CacheObject;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceJSONImporter;

/**
 * Adds the editing productions on top of ExViewInterfaceControllerAgentImpl. The helpers called
 * here without qualification are inherited: state lookups, the addTo…/removeFrom…/findIn… list
 * methods, goToNavigation and the external-calls counter. So are the fields local, fundRoot,
 * myFundMetaConcept, mas, actions and ui, none of which is declared in this class.
 */
public final class ExEditViewInterfaceControllerAgentImpl extends ExViewInterfaceControllerAgentImpl {

    /**
     * Shared logger for this agent. Many handlers log a caught error here instead of rethrowing
     * it. The info messages record each dispatch to an external agent and the name of each
     * uploaded operations file.
     */
    public static final Logger L = LoggerFactory.getLogger(ExEditViewInterfaceControllerAgentImpl.class);

    static {
        // Runs once when the class is loaded, before any instance exists, and passes this class to
        // the inherited describeAgentProductionsSimple.
        describeAgentProductionsSimple(ExEditViewInterfaceControllerAgentImpl.class);
    }

    /**
     * Only forwards the running service and the agent's inforesource to the superclass; no state
     * of its own is set up.
     */
    public ExEditViewInterfaceControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Opens the edit form for a concept. When allowed, the concept and its incoming relation id
     * are put into the editing list, remembered as the last concept for the view, and highlighting
     * is turned off. In every case the page is rebuilt.
     */
    public void runProduction(IweProcessOpenEditorMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            IConcept concept = msg.getParamConcept();
            long rid = msg.getParamRelationId();
            // A relation id of 0 skips the lookup, but any other id must still exist in
            // CacheObject. A stale id from an earlier page therefore makes the handler go straight
            // to navigation without opening anything.
            if (concept != null && (rid == 0 || CacheObject.exists(rid))) {
                IInforesourceInt processedIr = getProcessedInforesource();
                // A concept owned by another inforesource may still be edited if the relation it
                // was reached through starts at a concept of the processed inforesource. Otherwise
                // the request is silently ignored.
                boolean allowEditing = concept.getInforesource().is(processedIr);
                if (!allowEditing) {
                    IRelationInt inRelation = msg.getParamRelation();
                    if (inRelation != null) {
                        allowEditing = inRelation.getBegin().getInforesource().is(processedIr);
                    }
                }
                if (allowEditing) {
                    addToEditing(concept, rid);
                    saveLastConceptAndRel(concept, rid, true);
                    setDoNotHighlight();
                }
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Saves an edit form through saveConceptAndRelation(msg), under the same id and ownership
     * checks used when opening it. The editing entry is removed only after the save succeeds. When
     * the save throws, the entry survives and is refilled with the error and the submitted fields,
     * so the form can be built again from it.
     */
    public void runProduction(IweProcessSaveAfterEditMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            IConcept concept = msg.getParamConcept();
            long rid = msg.getParamRelationId();
            if (concept != null && (rid == 0 || CacheObject.exists(rid))) {
                IInforesourceInt processedIr = getProcessedInforesource();
                boolean allowEditing = concept.getInforesource().is(processedIr);
                if (!allowEditing) {
                    IRelationInt inRelation = msg.getParamRelation();
                    if (inRelation != null) {
                        allowEditing = inRelation.getBegin().getInforesource().is(processedIr);
                    }
                }
                if (allowEditing) {
                    try {
                        saveConceptAndRelation(msg);
                        removeFromEditing(concept, rid);
                        saveLastConceptAndRel(concept, rid, true);
                    } catch (Exception ex) {
                        L.error("Ошибка при редактировании понятия", ex);
                        String exceptionMessage = ex.getMessage();
                        if (exceptionMessage == null || "".equals(exceptionMessage)) {
                            exceptionMessage = "Внутренняя ошибка при редактировании понятия";
                        }
                        // If no editing entry is found for this concept and relation, the error is
                        // only logged and the form state is left untouched.
                        IConceptGenerator edition = findInEditing(concept, rid);
                        if (edition != null) {
                            // Each field below follows one pattern: update the existing successor
                            // of that meta if there is one, otherwise generate it. Repeated
                            // failures therefore keep a single child per meta instead of stacking
                            // duplicates.
                            IConceptInt errorMessage = ((IConceptInt) edition).getDirectSuccessorByMeta("сообщение об ошибке");
                            if (errorMessage != null) {
                                errorMessage.getEditor().setValue(exceptionMessage);
                            } else {
                                edition.generateWithValue("сообщение об ошибке", exceptionMessage);
                            }
                            IConcept originalConcept = ((IConceptInt) edition).getSingleLinkedSuccessorByMetaPath("исходное понятие");
                            String conceptNameOrValueParamName;
                            // The parameter holding the typed name or value depends on the concept
                            // type. NONTERMINAL and TERMINAL_SORT read "concept_name", and every
                            // other type reads "concept_value"; for a TERMINAL_VALUE concept, for
                            // example, the form's "concept_value" is kept.
                            switch (concept.getType()) {
                                case NONTERMINAL:
                                case TERMINAL_SORT:
                                    conceptNameOrValueParamName = "concept_name";
                                    break;
                                default:
                                    conceptNameOrValueParamName = "concept_value";
                                    break;
                            }
                            IConceptInt previousNameOrValue = ((IConceptInt) edition).getDirectSuccessorByMeta("имя или значение понятия");
                            String previousConceptNameOrValueStr;
                            // When an "исходное понятие" is linked in the entry, the name or value
                            // refilled comes from that concept via
                            // getConceptNameOrValueWithSortBlob, not from what the user typed.
                            if (originalConcept == null) {
                                previousConceptNameOrValueStr = msg.getParam(conceptNameOrValueParamName, "");
                            } else {
                                previousConceptNameOrValueStr = getConceptNameOrValueWithSortBlob(originalConcept);
                            }
                            if (previousNameOrValue != null) {
                                previousNameOrValue.getEditor().setValue(previousConceptNameOrValueStr);
                            } else {
                                edition.generateWithValue("имя или значение понятия", previousConceptNameOrValueStr);
                            }
                            // The sort or value type is always taken from the "concept_sort"
                            // parameter here, whatever the concept's type.
                            IConceptInt previousSortOrValueType = ((IConceptInt) edition).getDirectSuccessorByMeta("сорт-тип");
                            if (previousSortOrValueType != null) {
                                previousSortOrValueType.getEditor().setValue(msg.getParam("concept_sort", ""));
                            } else {
                                edition.generateWithValue("сорт-тип", msg.getParam("concept_sort", ""));
                            }
                            IConceptInt previousConceptComment = ((IConceptInt) edition).getDirectSuccessorByMeta("комментарий понятия");
                            if (previousConceptComment != null) {
                                previousConceptComment.getEditor().setValue(msg.getParam("concept_comment", ""));
                            } else {
                                edition.generateWithValue("комментарий понятия", msg.getParam("concept_comment", ""));
                            }
                            IConceptInt previousRelationSpecifier = ((IConceptInt) edition).getDirectSuccessorByMeta("спецификатор");
                            if (previousRelationSpecifier != null) {
                                previousRelationSpecifier.getEditor().setValue(msg.getParam("relation_specifier", ""));
                            } else {
                                edition.generateWithValue("спецификатор", msg.getParam("relation_specifier", ""));
                            }
                            // Restrictor checkboxes are stored as booleans. The value is true only
                            // when the parameter equals "on", so an absent parameter (null) is
                            // stored as false.
                            IConceptInt previousRelationRestrictorRef = ((IConceptInt) edition).getDirectSuccessorByMeta("ограничитель ссылка");
                            if (previousRelationRestrictorRef != null) {
                                previousRelationRestrictorRef.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
                            } else {
                                edition.generateWithValue("ограничитель ссылка", "on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
                            }
                            IConceptInt previousRelationRestrictorNew = ((IConceptInt) edition).getDirectSuccessorByMeta("ограничитель новый");
                            if (previousRelationRestrictorNew != null) {
                                previousRelationRestrictorNew.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
                            } else {
                                edition.generateWithValue("ограничитель новый", "on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
                            }
                            IConceptInt previousRelationRestrictorClone = ((IConceptInt) edition).getDirectSuccessorByMeta("ограничитель клон");
                            if (previousRelationRestrictorClone != null) {
                                previousRelationRestrictorClone.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
                            } else {
                                edition.generateWithValue("ограничитель клон", "on".equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
                            }
                            IConceptInt previousRelationComment = ((IConceptInt) edition).getDirectSuccessorByMeta("комментарий отношения");
                            if (previousRelationComment != null) {
                                previousRelationComment.getEditor().setValue(msg.getParam("relation_comment", ""));
                            } else {
                                edition.generateWithValue("комментарий отношения", msg.getParam("relation_comment", ""));
                            }
                            // The content text from "text_input" is refilled last; a missing
                            // parameter is saved through the "" default.
                            IConceptInt previousText = ((IConceptInt) edition).getDirectSuccessorByMeta("текст содержания понятия");
                            if (previousText != null) {
                                previousText.getEditor().setValue(msg.getParam("text_input", ""));
                            } else {
                                edition.generateWithValue("текст содержания понятия", msg.getParam("text_input", ""));
                            }
                        }
                    }
                }
            }
        }
        // Navigation runs after a success, a failure or a rejected request alike, so the user
        // always gets a rebuilt page.
        goToNavigation(msg, rc);
    }

    /**
     * Stores an uploaded file as the binary value of an open edit. The handler scans every
     * "редактирование" entry under the state's "редактируемые понятия" and matches its "Язык ИРУО"
     * successor against the concept id of the message. Only the first match is updated, because of
     * the break. Unlike the save handlers, there is no isIwvService or ownership check here, and
     * when nothing matches the state is left unchanged.
     */
    public void runProduction(IweProcessSaveAfterUploadForEditionMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConceptInt[] hie = getCurrentState().getDirectSuccessor("редактируемые понятия").getDirectSuccessorsByMeta("редактирование");
        for (IConceptInt edition : hie) {
            if (edition.getDirectSuccessorByMeta("Язык ИРУО").is(msg.getParamConceptId())) {
                IConceptGenerator newBinaryValue = (IConceptGenerator) edition.getDirectSuccessorByMeta("бинарное значение");
                if (newBinaryValue != null) {
                    // An existing "бинарное значение" is overwritten in place, otherwise one is
                    // generated, so an entry holds at most one uploaded file.
                    newBinaryValue.getEditor(this).setValue(msg.getFile("file").data);
                } else {
                    ((IConceptGenerator) edition).generateWithValue("бинарное значение", msg.getFile("file").data);
                }
                break;
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Drops an open edit without saving and re-anchors the view on the concept. It checks only
     * that the concept exists and that the relation id is 0 or still cached; it does not check who
     * owns the concept.
     */
    public void runProduction(IweProcessCancelEditMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConceptInt concept = msg.getParamConcept();
        long rid = msg.getParamRelationId();
        if (concept != null && (rid == 0 || CacheObject.exists(rid))) {
            removeFromEditing(concept, rid);
            saveLastConceptAndRel(concept, rid, true);
        }
        goToNavigation(msg, rc);
    }

    /**
     * Starts generating a child along a meta relation. For a copy or sequence meta relation that
     * no lookup-table agent takes over, the child is created at once without a form; in every
     * other case a generation entry is added so the form opens. The outcome is passed on as the
     * "autoGenerate" parameter.
     */
    public void runProduction(IweProcessOpenGeneratorMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        boolean autoGenerate = false;

        if (!isIwvService()) {
            IConceptInt concept = msg.getParamConcept();
            long metaRelationId = msg.getParamMetaRelationId();
            IRelation metaRelation = msg.getParamMetaRelation();
            // All four conditions must hold: a concept, a meta relation id still cached, a
            // resolvable meta relation, and ownership by the processed inforesource. If any fails,
            // only navigation runs, with "autoGenerate" false.
            if (concept != null && CacheObject.exists(metaRelationId)
                    && metaRelation != null
                    && concept.getInforesource().is(getProcessedInforesource())) {
                IConceptInt agentCall = null;
                // The agent call is looked up by the end of the meta relation, and only when
                // lookup tables exist; otherwise agentCall stays null.
                if (hasLookupTables()) {
                    agentCall = getHashedLookupTableAgentCall(metaRelation.getEnd());
                }
                boolean openGenerationForm = true;
                boolean isCopySp = metaRelation.isCopySp();
                // Example: isCopySp true with agentCall null gives generateCopy and no form.
                // isSeqSp true with callAgentForGenerating(agentCall) returning true leaves
                // openGenerationForm true, so the form path is taken. callAgentForGenerating is
                // evaluated only when agentCall is not null.
                if ((isCopySp || metaRelation.isSeqSp()) && (agentCall == null || !callAgentForGenerating(agentCall))) {
                    IConceptGenerator conceptGenerator = concept.getGenerator();
                    IConcept generatedConcept;
                    if (isCopySp) {
                        generatedConcept = conceptGenerator.generateCopy(metaRelation);
                    } else {
                        generatedConcept = conceptGenerator.generateNextSeqElement(metaRelation);
                    }
                    openGenerationForm = false;
                    // The new concept is stamped with the current user as creator and with a
                    // CREATION modification record. Its incoming relation gets the same stamps
                    // further below.
                    IConcept user = ((IRunningServiceInt) runningService).getUser();
                    IConceptEditorInt ce = ((IConceptInt) generatedConcept).getEditor();
                    ce.setCreator(user);
                    ce.setModificationInfo(user, ModificationType.CREATION);
                    // If the relation from the concept to the new child cannot be found, the
                    // relation is not stamped, the child is not unfolded and the last concept is
                    // not moved.
                    IRelationInt newRel = concept.getOutcomingRelation(generatedConcept);
                    if (newRel != null) {
                        IRelationEditor re = newRel.getEditorUnsafe();
                        re.setCreator(user);
                        re.setModificationInfo(user, ModificationType.CREATION);
                        // Only a nonterminal child is added to the unfolded list; a terminal child
                        // is just remembered as the last concept.
                        if (generatedConcept.isNonterminal()) {
                            addToUnfolded(generatedConcept, newRel.getId(), false);
                        }
                        saveLastConceptAndRel(generatedConcept, newRel.getId(), true);
                    }
                    autoGenerate = true;
                }
                if (openGenerationForm) {
                    // The generation entry records the concept, the meta relation id and the
                    // "cTyp" parameter. The view is re-anchored on the parent concept with the
                    // message's relation id, and scrolling is suppressed.
                    addToGeneration(concept, metaRelationId, msg.getParam("cTyp"));
                    saveLastConceptAndRel(concept, msg.getParamRelationId(), true);
                    setDoNotScroll();
                } else {
                    // On the direct-generation path the modification lists in the state are
                    // cleared instead of opening a form.
                    clearModificationListsInState();
                }
            }
        }
        // The flag is written into the message before navigation. It is "true" only after a direct
        // copy or sequence generation, and "false" for an iwv service or any rejected request.
        msg.addParam("autoGenerate", Boolean.toString(autoGenerate));

        goToNavigation(msg, rc);
    }

    /**
     * Saves a generation form by calling generateRelationAndConcept(msg). It then finishes either
     * the link-mode state or the normal generation entry, stamps creator data on what was made,
     * and decides whether the new concept is unfolded. On any exception the submitted values are
     * written back into the link state or the generation entry, so the form can be built again
     * from them.
     */
    public void runProduction(IweProcessSaveAfterGenerateMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        boolean autoGenerate = false;
        if (!isIwvService()) {
            IConcept c = msg.getParamConcept();
            long mRelId = msg.getParamMetaRelationId();
            if (c != null && CacheObject.exists(mRelId) && c.getInforesource().is(getProcessedInforesource())) {
                try {
                    EditViewHelper_Stem.ConceptRelation cr = generateRelationAndConcept(msg);
                    boolean needUnfold = true;
                    if (isLinkMode()) {
                        // In link mode a non-empty "lnkC" parameter gives the chosen concept by
                        // id. That concept is put into the buffer together with the specifier and
                        // the three restrictor parameters, and is remembered as the last linked
                        // concept.
                        String linkedConceptId = msg.getParam("lnkC", "").trim();
                        if (!"".equals(linkedConceptId)) {
                            IConceptInt linkedConcept = IacpaasToolboxImpl.get().storage().getConcept(Long.parseLong(linkedConceptId));
                            putToBuffer(linkedConcept,
                                    msg.getParam("relation_specifier"),
                                    msg.getParam(RelationRestrictorType.LINK_ONLY.toString()),
                                    msg.getParam(RelationRestrictorType.NEW_ONLY.toString()),
                                    msg.getParam(RelationRestrictorType.CLONE_ONLY.toString()));
                            saveLastLinkedConceptAndRel(linkedConcept, msg.getParamRelationId());
                        }
                        // needUnfold is read from the first successor of "режим" in the link state
                        // before dropCurrentState removes that state. It is true only when that
                        // value is "depc".
                        needUnfold = "depc".equals(getCurrentState().getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue());
                        dropCurrentState();
                    } else {
                        // Outside link mode the generation entry is removed. A non-empty "lnkC"
                        // sets needUnfold to false, so the new concept is not added to the
                        // unfolded list.
                        removeFromGeneration(c, mRelId);
                        String linkedConcept = msg.getParam("lnkC", "").trim();
                        if (!"".equals(linkedConcept)) {
                            needUnfold = false;
                        }
                    }
                    // cr can be null, and then nothing is stamped, unfolded or remembered. The
                    // creator and creation record go on the concept only when cr.isNewConcept is
                    // true, but the relation is always stamped.
                    if (cr != null) {
                        IConcept user = ((IRunningServiceInt) runningService).getUser();
                        if (cr.isNewConcept) {
                            IConceptEditorInt ce = cr.concept.getEditor();
                            ce.setCreator(user);
                            ce.setModificationInfo(user, ModificationType.CREATION);
                        }
                        IRelationEditor re = cr.inRelation.getEditorUnsafe();
                        re.setCreator(user);
                        re.setModificationInfo(user, ModificationType.CREATION);
                        boolean isNonterminal = cr.concept.isNonterminal();
                        // Example: outside link mode, with "lnkC" set to an id and a new
                        // nonterminal concept, autoGenerate becomes true but needUnfold is false,
                        // so the concept is not added to the unfolded list.
                        if (isNonterminal) {
                            autoGenerate = true;
                            if (needUnfold) {
                                addToUnfolded(cr.concept, cr.inRelation.getId(), false);
                            }
                        }
                        saveLastConceptAndRel(cr.concept, cr.inRelation.getId(), true);
                    }
                } catch (Exception ex) {
                    L.error("Ошибка при создании понятия", ex);
                    String exceptionMessage = ex.getMessage();
                    if (exceptionMessage == null || "".equals(exceptionMessage)) {
                        exceptionMessage = "Внутренняя ошибка при создании понятия";
                    }
                    if (isLinkMode()) {
                        IConceptGenerator linkInfo = (IConceptGenerator) getCurrentState().getDirectSuccessor("ссылка");
                        IConceptInt errorMessage = ((IConceptInt) linkInfo).getDirectSuccessorByMeta("сообщение об ошибке");
                        if (errorMessage != null) {
                            errorMessage.getEditor().setValue(exceptionMessage);
                        } else {
                            linkInfo.generateWithValue("сообщение об ошибке", exceptionMessage);
                        }
                        IConceptInt previousRelationSpecifier = ((IConceptInt) linkInfo).getDirectSuccessorByMeta("спецификатор");
                        if (previousRelationSpecifier != null) {
                            previousRelationSpecifier.getEditor().setValue(msg.getParam("relation_specifier", ""));
                        } else {
                            linkInfo.generateWithValue("спецификатор", msg.getParam("relation_specifier", ""));
                        }
                        IConceptInt previousRelationRestrictorRef = ((IConceptInt) linkInfo).getDirectSuccessorByMeta("ограничитель ссылка");
                        if (previousRelationRestrictorRef != null) {
                            previousRelationRestrictorRef.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
                        } else {
                            linkInfo.generateWithValue("ограничитель ссылка", "on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
                        }
                        IConceptInt previousRelationRestrictorNew = ((IConceptInt) linkInfo).getDirectSuccessorByMeta("ограничитель новый");
                        if (previousRelationRestrictorNew != null) {
                            previousRelationRestrictorNew.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
                        } else {
                            linkInfo.generateWithValue("ограничитель новый", "on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
                        }
                        IConceptInt previousRelationRestrictorClone = ((IConceptInt) linkInfo).getDirectSuccessorByMeta("ограничитель клон");
                        if (previousRelationRestrictorClone != null) {
                            previousRelationRestrictorClone.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
                        } else {
                            linkInfo.generateWithValue("ограничитель клон", "on".equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
                        }
                        // The chosen link target is recorded as a fresh "линкуемое понятие" child,
                        // and any old one is deleted first so at most one exists. The new child
                        // links the concept under "Язык ИРУО" and stores the message's relation id
                        // as "отношение".
                        String linkedConceptId = msg.getParam("lnkC", "").trim();
                        if (!"".equals(linkedConceptId)) {
                            IConcept linkedConcept = IacpaasToolboxImpl.get().storage().getConcept(Long.parseLong(linkedConceptId));
                            IConceptInt linkedC = ((IConceptInt) linkInfo).getDirectSuccessor("линкуемое понятие");
                            if (linkedC != null) {
                                linkedC.delete();
                            }
                            IConceptGenerator linkedCGen = linkInfo.generateCopy("линкуемое понятие");
                            linkedCGen.generateLink("Язык ИРУО", linkedConcept);
                            long inRelationId = msg.getParamRelationId();
                            linkedCGen.generateWithValue("отношение", inRelationId);
                            saveLastConceptAndRel(linkedConcept, inRelationId, true);
                        }
                    } else {
                        // If no generation entry matches, the error stays only in the log.
                        IConceptGenerator generation = findInGeneration(c, mRelId);
                        if (generation != null) {
                            IConceptInt errorMessage = ((IConceptInt) generation).getDirectSuccessorByMeta("сообщение об ошибке");
                            if (errorMessage != null) {
                                errorMessage.getEditor().setValue(exceptionMessage);
                            } else {
                                generation.generateWithValue("сообщение об ошибке", exceptionMessage);
                            }
                            IConcept originalConcept = ((IConceptInt) generation).getSingleLinkedSuccessorByMetaPath("исходное понятие");
                            IRelation metaRelation = msg.getParamMetaRelation();
                            String conceptNameOrValueParamName = "";
                            String conceptSortOrValueTypeParamName = "";
                            String relationSpecifierParamName = "";
                            String generatedConceptTypeStr = "";
                            // Parameter names depend on the kind of generation. In meta editing,
                            // the value of "тип порождаемого понятия" picks them: "nont" reads
                            // "concept_name", "tsrt" adds "concept_sort", and "tval" reads
                            // "concept_value" and "concept_value_type"; any other value leaves
                            // them empty. Outside meta editing, when a meta relation is given,
                            // only the name-or-value parameter is chosen, depending on whether the
                            // meta relation's end is nonterminal.
                            if (isMetaEditing(metaRelation)) {
                                generatedConceptTypeStr = (String) ((IConceptInt) generation).getDirectSuccessor("тип порождаемого понятия").getDirectSuccessors()[0].getValue();
                                relationSpecifierParamName = "relation_specifier";
                                switch (generatedConceptTypeStr) {
                                    case "nont":
                                        conceptNameOrValueParamName = "concept_name";
                                        break;
                                    case "tsrt":
                                        conceptNameOrValueParamName = "concept_name";
                                        conceptSortOrValueTypeParamName = "concept_sort";
                                        break;
                                    case "tval":
                                        conceptNameOrValueParamName = "concept_value";
                                        conceptSortOrValueTypeParamName = "concept_value_type";
                                        break;
                                    default:
                                        break;
                                }
                            } else if (metaRelation != null) {
                                if (metaRelation.getEnd().isNonterminal()) {
                                    conceptNameOrValueParamName = "concept_name";
                                } else {
                                    conceptNameOrValueParamName = "concept_value";
                                }
                            }
                            IConceptInt previousNameOrValue = ((IConceptInt) generation).getDirectSuccessorByMeta("имя или значение понятия");
                            String previousConceptNameOrValueStr;
                            if (originalConcept == null) {
                                previousConceptNameOrValueStr = msg.getParam(conceptNameOrValueParamName, "");
                            } else {
                                previousConceptNameOrValueStr = getConceptNameOrValueWithSortBlob(originalConcept);
                            }
                            if (previousNameOrValue != null) {
                                previousNameOrValue.getEditor().setValue(previousConceptNameOrValueStr);
                            } else {
                                generation.generateWithValue("имя или значение понятия", previousConceptNameOrValueStr);
                            }
                            IConceptInt previousSortOrValueType = ((IConceptInt) generation).getDirectSuccessorByMeta("сорт-тип");
                            String previousSortOrValueTypeStr = msg.getParam(conceptSortOrValueTypeParamName, "");
                            // When an original concept is chosen for a "tval" generation, the
                            // stored sort-type follows that concept instead of the form. It takes
                            // the concept's own value type if it is a TERMINAL_VALUE; for a
                            // TERMINAL_SORT original, for example, it takes
                            // ValueType.STRING.toHumanString().
                            if (originalConcept != null && "tval".equals(generatedConceptTypeStr)) {
                                if (ConceptType.TERMINAL_VALUE == originalConcept.getType()) {
                                    previousSortOrValueTypeStr = originalConcept.getValueType().toHumanString();
                                } else {
                                    previousSortOrValueTypeStr = ValueType.STRING.toHumanString();
                                }
                            }
                            if (previousSortOrValueType != null) {
                                previousSortOrValueType.getEditor().setValue(previousSortOrValueTypeStr);
                            } else {
                                generation.generateWithValue("сорт-тип", previousSortOrValueTypeStr);
                            }
                            IConceptInt previousConceptComment = ((IConceptInt) generation).getDirectSuccessorByMeta("комментарий понятия");
                            if (previousConceptComment != null) {
                                previousConceptComment.getEditor().setValue(msg.getParam("concept_comment", ""));
                            } else {
                                generation.generateWithValue("комментарий понятия", msg.getParam("concept_comment", ""));
                            }
                            IConceptInt previousRelationSpecifier = ((IConceptInt) generation).getDirectSuccessorByMeta("спецификатор");
                            if (previousRelationSpecifier != null) {
                                previousRelationSpecifier.getEditor().setValue(msg.getParam(relationSpecifierParamName, ""));
                            } else {
                                generation.generateWithValue("спецификатор", msg.getParam(relationSpecifierParamName, ""));
                            }
                            IConceptInt previousRelationRestrictorRef = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель ссылка");
                            if (previousRelationRestrictorRef != null) {
                                previousRelationRestrictorRef.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
                            } else {
                                generation.generateWithValue("ограничитель ссылка", "on".equals(msg.getParam(RelationRestrictorType.LINK_ONLY.toString())));
                            }
                            IConceptInt previousRelationRestrictorNew = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель новый");
                            if (previousRelationRestrictorNew != null) {
                                previousRelationRestrictorNew.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
                            } else {
                                generation.generateWithValue("ограничитель новый", "on".equals(msg.getParam(RelationRestrictorType.NEW_ONLY.toString())));
                            }
                            IConceptInt previousRelationRestrictorClone = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель клон");
                            if (previousRelationRestrictorClone != null) {
                                previousRelationRestrictorClone.getEditor().setValue("on".equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
                            } else {
                                generation.generateWithValue("ограничитель клон", "on".equals(msg.getParam(RelationRestrictorType.CLONE_ONLY.toString())));
                            }
                            IConceptInt previousRelationComment = ((IConceptInt) generation).getDirectSuccessorByMeta("комментарий отношения");
                            if (previousRelationComment != null) {
                                previousRelationComment.getEditor().setValue(msg.getParam("relation_comment", ""));
                            } else {
                                generation.generateWithValue("комментарий отношения", msg.getParam("relation_comment", ""));
                            }
                            IConceptInt previousText = ((IConceptInt) generation).getDirectSuccessorByMeta("текст содержания понятия");
                            if (previousText != null) {
                                previousText.getEditor().setValue(msg.getParam("text_input", ""));
                            } else {
                                generation.generateWithValue("текст содержания понятия", msg.getParam("text_input", ""));
                            }
                            // Scrolling is suppressed only on this path, where the generation
                            // entry has just been refilled with the error.
                            setDoNotScroll();
                        }
                    }
                }
            }
        }
        // autoGenerate is true only when a nonterminal concept was made; errors and terminal
        // results leave it false.
        msg.addParam("autoGenerate", Boolean.toString(autoGenerate));
        goToNavigation(msg, rc);
    }

    /**
     * Stores an uploaded file in the open generation entry for the concept and meta relation,
     * replacing any earlier "бинарное значение". Without a cached meta relation id or a matching
     * entry, the upload is dropped before navigation.
     */
    public void runProduction(IweProcessSaveAfterUploadForGenerationMessage msg,
            EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConceptInt concept = msg.getParamConcept();
        long metaRelId = msg.getParamMetaRelationId();
        if (concept != null && CacheObject.exists(metaRelId)) {
            IConceptInt generation = (IConceptInt) findInGeneration(concept, metaRelId);
            if (generation != null) {
                IConceptGenerator newBinaryValue = (IConceptGenerator) generation.getDirectSuccessorByMeta("бинарное значение");
                if (newBinaryValue != null) {
                    newBinaryValue.getEditor(this).setValue(msg.getFile("file").data);
                } else {
                    ((IConceptGenerator) generation).generateWithValue("бинарное значение", msg.getFile("file").data);
                }
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Applies the concept a user picked as the source of a new or edited concept. When the link
     * state has a "depc" child, the message parameters are forwarded as a process-result message
     * with the "sgen" action, and goToNavigation is not called. Otherwise the link state is
     * dropped if the editor is in link mode. The picked "lnkC" concept then replaces the "исходное
     * понятие" of the generation entry, or of the first edit of the concept when no generation
     * entry matches, and is put into the buffer.
     */
    public void runProduction(IweProcessSaveAfterOriginalConceptSelectionMessage msg,
            EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        boolean makeDepClone = false;
        IConceptInt link = getCurrentState().getDirectSuccessor("ссылка");
        if (link != null) {
            // The "depc" child is created by the IweProcessNavigateForLinkMessage handler when its
            // "depc" parameter is "true".
            makeDepClone = null != link.getDirectSuccessor("depc");
        }
        if (makeDepClone) {
            rc.processResultMessage.create(self(), actions.get("sgen")).setParams(msg);
        } else {
            if (isLinkMode()) {
                dropCurrentState();
            }
            IConceptInt concept = msg.getParamConcept();
            IConceptGenerator generationOrEditing = null;
            if (concept != null) {
                generationOrEditing = findInGeneration(concept, msg.getParamMetaRelationId());
                if (generationOrEditing == null) {
                    generationOrEditing = findFirstInEditing(concept);
                }
            }
            if (generationOrEditing != null) {
                // The old "исходное понятие" is deleted even when "lnkC" is empty, so an empty
                // selection just clears the source.
                IConceptInt originalConcept = ((IConceptInt) generationOrEditing).getDirectSuccessor("исходное понятие");
                if (originalConcept != null) {
                    originalConcept.delete();
                }
                String linkedConceptId = msg.getParam("lnkC", "").trim();
                if (!"".equals(linkedConceptId)) {
                    IConceptInt linkedConcept = IacpaasToolboxImpl.get().storage().getConcept(Long.parseLong(linkedConceptId));
                    generationOrEditing.generateULink("исходное понятие", linkedConcept);
                    // The stored "имя или значение понятия" is deleted, and for a "tval" entry the
                    // "сорт-тип" as well, so neither keeps a value typed before the source was
                    // chosen.
                    IConceptInt previousNameOrValue = ((IConceptInt) generationOrEditing).getDirectSuccessorByMeta("имя или значение понятия");
                    if (previousNameOrValue != null) {
                        previousNameOrValue.delete();
                    }
                    // An entry without "тип порождаемого понятия" leaves generatedConceptTypeStr
                    // null, and its "сорт-тип" is then kept.
                    String generatedConceptTypeStr = null;
                    IConceptInt generatedConceptType = ((IConceptInt) generationOrEditing).getDirectSuccessor("тип порождаемого понятия");
                    if (generatedConceptType != null) {
                        generatedConceptTypeStr = (String) generatedConceptType.getDirectSuccessors()[0].getValue();
                    }
                    if ("tval".equals(generatedConceptTypeStr)) {
                        IConceptInt previousSortOrValueType = ((IConceptInt) generationOrEditing).getDirectSuccessorByMeta("сорт-тип");
                        if (previousSortOrValueType != null) {
                            previousSortOrValueType.delete();
                        }
                    }
                    putToBuffer(linkedConcept,
                            msg.getParam("relation_specifier"),
                            msg.getParam(RelationRestrictorType.LINK_ONLY.toString()),
                            msg.getParam(RelationRestrictorType.NEW_ONLY.toString()),
                            msg.getParam(RelationRestrictorType.CLONE_ONLY.toString()));
                }
            }
            goToNavigation(msg, rc);
        }
    }

    /**
     * Undoes a chosen source concept. Mode "ccln" walks every concept of the processed
     * inforesource while in edit mode. The modes "generate" and "edit" instead restore the name or
     * value and the sort-type of one entry from its "исходное понятие", then delete that source.
     */
    public void runProduction(IweProcessCancelConceptForDependCloneMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        String mode = msg.getParam("mode");
        if ("ccln".equals(mode)) {
            // With "where" set to "foreign", only concepts whose original concept lies in another
            // inforesource are touched; with any other value, only those whose original lies in
            // the processed one. The test equals foreign == foreignC: for example, foreign false
            // with an original in the same inforesource passes.
            boolean foreign = "foreign".equals(msg.getParam("where"));
            if (isEditMode()) {
                IInforesourceInt processedInforesource = getProcessedInforesource();
                for (IConceptInt c : processedInforesource.getAllConcepts()) {
                    IConcept original;
                    if ((original = c.getOriginalConcept()) != null) {
                        boolean foreignC = !original.getInforesource().is(processedInforesource);
                        if (foreign && foreignC || !foreign && !foreignC) {
                            // Each selected concept has its own current name, or for a
                            // TERMINAL_VALUE its own current value, written back through its
                            // editor.
                            if (ConceptType.TERMINAL_VALUE != c.getType()) {
                                c.getEditor().setName(c.getName());
                            } else {
                                c.getEditor().setValue(c.getValue());
                            }
                        }
                    }
                }
            }
        } else {
            IConceptGenerator generationOrEditing = null;
            IConceptInt concept = msg.getParamConcept();
            if (concept != null) {
                // A generation entry is found by the meta relation id and an edit entry by the
                // relation id. Any other mode leaves generationOrEditing null, and nothing
                // changes.
                if ("generate".equals(mode)) {
                    generationOrEditing = findInGeneration(concept, msg.getParamMetaRelationId());
                } else if ("edit".equals(mode)) {
                    generationOrEditing = findInEditing(concept, msg.getParamRelationId());
                }
            }
            if (generationOrEditing != null) {
                IConceptInt originalConcept = ((IConceptInt) generationOrEditing).getDirectSuccessor("исходное понятие");
                if (originalConcept != null) {
                    IConcept previousNameOrValue = ((IConceptInt) generationOrEditing).getDirectSuccessorByMeta("имя или значение понятия");
                    if (previousNameOrValue != null) {
                        // The name or value is restored from the "Язык ИРУО" successor of the
                        // stored source. An existing field is rewritten with DataConverter's
                        // stringed form; a missing one is generated with
                        // getConceptNameOrValueWithSortBlob.
                        previousNameOrValue.getEditor(this).setValue(DataConverter.getConceptNameOrStringedValue(originalConcept.getDirectSuccessorByMeta("Язык ИРУО")));
                    } else {
                        generationOrEditing.generateWithValue("имя или значение понятия", getConceptNameOrValueWithSortBlob(originalConcept.getDirectSuccessorByMeta("Язык ИРУО")));
                    }
                    IConceptInt generatedConceptType = ((IConceptInt) generationOrEditing).getDirectSuccessor("тип порождаемого понятия");
                    // When the entry has no "тип порождаемого понятия", the ConceptType name of
                    // the message concept is used instead. This is why the test below accepts both
                    // "tval" and the string of TERMINAL_VALUE.
                    String generatedConceptTypeStr;
                    if (generatedConceptType != null) {
                        generatedConceptTypeStr = (String) generatedConceptType.getDirectSuccessors()[0].getValue();
                    } else {
                        generatedConceptTypeStr = msg.getParamConcept().getType().toString();
                    }
                    if ("tval".equals(generatedConceptTypeStr) || ConceptType.TERMINAL_VALUE.toString().equals(generatedConceptTypeStr)) {
                        IConcept previousSortOrValueType = ((IConceptInt) generationOrEditing).getDirectSuccessorByMeta("сорт-тип");
                        IConcept originalC = originalConcept.getDirectSuccessorByMeta("Язык ИРУО");
                        // The restored sort-type is the source's value type when the source is a
                        // TERMINAL_VALUE, and the STRING type otherwise.
                        if (ConceptType.TERMINAL_VALUE == originalC.getType()) {
                            if (previousSortOrValueType != null) {
                                previousSortOrValueType.getEditor(this).setValue(originalC.getValueType().toHumanString());
                            } else {
                                generationOrEditing.generateWithValue("сорт-тип", originalC.getValueType().toHumanString());
                            }
                        } else if (previousSortOrValueType != null) {
                            previousSortOrValueType.getEditor(this).setValue(ValueType.STRING.toHumanString());
                        } else {
                            generationOrEditing.generateWithValue("сорт-тип", ValueType.STRING.toHumanString());
                        }
                    }
                    // The source entry is deleted last, after its linked concept has been read for
                    // the restored values.
                    originalConcept.delete();
                }
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Opens a link-selection state. When isSecondAdmSys() is true it starts at the user's "Мой
     * Фонд" with myFundMetaConcept; otherwise it starts at fundRoot with the root of its meta
     * inforesource. The message's concept, metaconcept, end metaconcept, meta relation id and
     * "mode" are passed to switchToNewState.
     */
    public void runProduction(IweProcessNavigateForLinkMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConcept c;
        IConcept mc;
        if (((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) {
            c = ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд");
            mc = myFundMetaConcept;
        } else {
            c = fundRoot;
            mc = ((IInforesourceInt) c.getInforesource().getMetaInforesource()).getRoot();
        }

        switchToNewState(c, 0, mc,
                msg.getParamConcept(), msg.getParamMetaconcept(),
                IacpaasToolboxImpl.get().storage().getConcept(msg.getParamEndMetaconceptId()),
                msg.getParamMetaRelationId(), msg.getParam("mode"));
        // After the switch, the "ссылка" of the current state receives a "depc" child when the
        // parameter is "true". The original-concept-selection handler reads that child to decide
        // whether to forward the request.
        if ("true".equals(msg.getParam("depc"))) {
            IConceptGenerator link = (IConceptGenerator) getCurrentState().getDirectSuccessor("ссылка");
            if (link != null) {
                link.generateCopy("depc");
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Closes a generation form without saving, re-anchors the view on the concept with the
     * message's relation id and suppresses scrolling. A meta relation id no longer in CacheObject
     * makes it only navigate.
     */
    public void runProduction(IweProcessCancelGenerationMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConceptInt concept = msg.getParamConcept();
        long metaRelId = msg.getParamMetaRelationId();
        if (concept != null && CacheObject.exists(metaRelId)) {
            removeFromGeneration(concept, metaRelId);
            saveLastConceptAndRel(concept, msg.getParamRelationId(), true);
            setDoNotScroll();
        }
        goToNavigation(msg, rc);
    }

    /**
     * Imports an inforesource from an uploaded JSON file. The previous "результат импорта" in the
     * local root is deleted first, so only the outcome of this attempt remains. If the JSON does
     * not name the processed inforesource, a StorageException is thrown inside the try and is
     * stored as the error text like any other failure.
     */
    public void runProduction(IweProcessImportFromFileMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IacpaasToolboxImpl.get().storage();
        UiParamsMessage.File irFile = msg.getFile("import_json");
        IConceptInt lsdRoot = ((IInforesourceInt) local).getRoot();
        IConceptInt importStatus = lsdRoot.getDirectSuccessorByMeta("результат импорта");
        if (importStatus != null) {
            importStatus.delete();
        }
        try {
            // The upload is decoded as UTF-8 only to read the JSON for the identity check.
            // importInforesource then receives the raw bytes, the flag true and the current user.
            Json irJson = Json.read(new String(irFile.data.getBytes(), StandardCharsets.UTF_8));
            InforesourceJSONImporter iji = new InforesourceJSONImporter();
            if (!iji.getJsonIrFromSomeFund(irJson).is(getProcessedInforesource())) {
                throw new StorageException("Импортируемый инфоресурс отличается от обрабатываемого");
            }
            iji.importInforesource(irFile.data.getBytes(), true, ((IRunningServiceInt) runningService).getUser());
            lsdRoot.getGenerator().generateWithValue("результат импорта",
                    "Импорт выполнен успешно (" + new Date() + ")");
        } catch (Exception ex) {
            String error = "При импортировании ИР из файла возникла ошибка ("
                    + DataConverter.date2str(new Date()) + "): " + ex.getMessage();
            lsdRoot.getGenerator().generateWithValue("результат импорта", error);
            L.error(error);
        }
        goToNavigation(msg, rc);
    }

    /**
     * Switches the collection type of a concept's outgoing relations through its meta editor.
     * Without an "invert_set_rel_type" parameter, it first looks for pairs of meta relations whose
     * generated relations share a begin concept. If any are found, it stores an inverting entry
     * listing their end names; if none are found, it inverts at once with false. With the
     * parameter, 0 inverts with true and any other id inverts by that meta concept's name or
     * value.
     */
    public void runProduction(IweProcessInvertSetRelTypeMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            IConceptInt concept = msg.getParamConcept();
            if (concept != null && concept.getInforesource().is(getProcessedInforesource())) {
                long rid = msg.getParamRelationId();
                String metaConceptIdStr = msg.getParam("invert_set_rel_type");
                Set<String> metaConceptsNamesOrValues = null;
                try {
                    if (metaConceptIdStr == null) {
                        List<IRelationInt> metaRelations = getOutRelationsInMeta(concept);
                        if (metaRelations.size() > 1 && invertFromListToAlt(metaRelations)) {
                            // Example: meta relations A and B both have generated relations
                            // starting at the same begin concept X, so the pair (A, B) adds the
                            // names or values of both meta relation ends to the set. The break
                            // stops scanning the remaining groups of B for this group of A, and
                            // the HashSet drops repeated names.
                            Map<Long, List<IRelationInt>> relsWithSameMetaRelation = ConceptAndAttrUtils.getRelationsWithSameMetaRelation(metaRelations);
                            metaConceptsNamesOrValues = new HashSet<>();
                            for (int i = 0; i < metaRelations.size(); i++) {
                                List<IRelationInt> sourceGeneratedRelations = relsWithSameMetaRelation.get(metaRelations.get(i).getId());
                                for (List<IRelationInt> sourceGeneratedRelsWithSameBeginConcept : ConceptAndAttrUtils.getRelationsWithSameBeginConcepts(sourceGeneratedRelations.toArray(new IRelationInt[sourceGeneratedRelations.size()]))) {
                                    for (int j = i+1; j < metaRelations.size();j++) {
                                        List<IRelationInt> otherGeneratedRelations = relsWithSameMetaRelation.get(metaRelations.get(j).getId());
                                        for (List<IRelationInt> otherGeneratedRelsWithSameBeginConcept : ConceptAndAttrUtils.getRelationsWithSameBeginConcepts(otherGeneratedRelations.toArray(new IRelationInt[otherGeneratedRelations.size()]))) {
                                            if (sourceGeneratedRelsWithSameBeginConcept.get(0).getBegin().is(otherGeneratedRelsWithSameBeginConcept.get(0).getBegin())) {
                                                metaConceptsNamesOrValues.add(DataConverter.getConceptNameOrStringedValue(metaRelations.get(i).getEnd()));
                                                metaConceptsNamesOrValues.add(DataConverter.getConceptNameOrStringedValue(metaRelations.get(j).getEnd()));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // A non-empty set means the change is not applied yet, and an
                            // inverting entry with the collected names is stored instead. An empty
                            // set inverts with false and closes any inverting entry.
                            if (metaConceptsNamesOrValues.size() > 0) {
                                addToInverting(concept, rid, metaConceptsNamesOrValues, null);
                            } else {
                                concept.getMetaEditor().invertOutcomingRelationsCollectionType(false);
                                removeFromInverting(concept, rid);
                            }
                        } else {
                            concept.getMetaEditor().invertOutcomingRelationsCollectionType(false);
                            removeFromInverting(concept, rid);
                        }
                    } else {
                        // A parameter of 0 inverts with true. Any other value is a concept id,
                        // whose name or stringed value is passed to
                        // invertOutcomingRelationsCollectionType.
                        long metaConceptId = Long.parseLong(metaConceptIdStr);
                        if (metaConceptId == 0) {
                            concept.getMetaEditor().invertOutcomingRelationsCollectionType(true);
                        } else {
                            concept.getMetaEditor().invertOutcomingRelationsCollectionType(DataConverter.getConceptNameOrStringedValue(IacpaasToolboxImpl.getImpl().storage().getConcept(metaConceptId)));
                        }
                        removeFromInverting(concept, rid);
                    }
                } catch (Exception ex) {
                    L.error("Ошибка при изменении типа набора исходящих из понятия отношений: ", ex);
                    addToInverting(concept, rid, metaConceptsNamesOrValues, ex.getMessage());
                }
                // The view is re-anchored on the concept after both success and failure.
                saveLastConceptAndRel(concept, rid, true);
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Closes an inverting entry for the concept and relation id without changing the collection
     * type.
     */
    public void runProduction(IweProcessCancelInvertSetRelTypeMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConceptInt concept = msg.getParamConcept();
        if (concept != null) {
            removeFromInverting(concept, msg.getParamRelationId());
        }
        goToNavigation(msg, rc);
    }

    /**
     * Moves an outgoing relation in the concept's order. "rRel" defaults to "true" and rises the
     * relation; any value Boolean.parseBoolean reads as false sinks it. "full" defaults to
     * "false". The view is then anchored on the moved relation's end concept, and a
     * StorageException is only logged.
     */
    public void runProduction(IweProcessMoveOutcomingRelationMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            IConceptInt concept = msg.getParamConcept();
            if (concept != null && concept.getInforesource().is(getProcessedInforesource())) {
                IRelationInt outcomingRelation = msg.getParamRelation();
                if (outcomingRelation != null) {
                    IConceptEditor conceptEditor = concept.getEditor();
                    boolean riseRelation = Boolean.parseBoolean(msg.getParam("rRel", "true"));
                    boolean full = Boolean.parseBoolean(msg.getParam("full", "false"));
                    try {
                        if (riseRelation) {
                            conceptEditor.riseOutcomingRelation(outcomingRelation, full);
                        } else {
                            conceptEditor.sinkOutcomingRelation(outcomingRelation, full);
                        }
                        saveLastConceptAndRel(outcomingRelation.getEnd(), outcomingRelation.getId(), true);
                    } catch (StorageException ex) {
                        L.error("Ошибка при изменении порядкового номера исходящего из понятия отношения: ", ex);
                    }
                }
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Opens a fund view with the same start concept choice as the link navigation handler. No
     * concept, metaconcept or meta relation is passed on, only the "mode" parameter.
     */
    public void runProduction(IweProcessOpenContextMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConcept c, mc;
        if (((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) {
            c = ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд");
            mc = myFundMetaConcept;
        } else {
            c = fundRoot;
            mc = ((IInforesourceInt) c.getInforesource().getMetaInforesource()).getRoot();
        }

        switchToNewState(c, 0, mc, null, null, null, null, msg.getParam("mode"));
        goToNavigation(msg, rc);
    }

    /**
     * Adds the inforesource whose id is in "irid" to the processed inforesource's context,
     * dropping any link-mode state first. A bad number or a StorageException is logged, and the
     * request is otherwise ignored.
     */
    public void runProduction(IweProcessAddContextMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            if (isLinkMode()) {
                dropCurrentState();
            }
            try {
                long irId = Long.parseLong(msg.getParam("irid"));
                getProcessedInforesource().addInforesourceContextIr(IacpaasToolboxImpl.get().storage().getInforesource(irId));
            } catch (NumberFormatException | StorageException ex) {
                L.error("Ошибка при добавлении инфоресурса в контекст: ", ex);
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Removes the inforesource whose id is in "irid" from the context. Parse and storage errors
     * are only logged.
     */
    public void runProduction(IweProcessDelContextMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            try {
                long irId = Long.parseLong(msg.getParam("irid"));
                getProcessedInforesource().removeInforesourceContextIr(IacpaasToolboxImpl.get().storage().getInforesource(irId));
            } catch (NumberFormatException | StorageException ex) {
                L.error("Ошибка при удалении инфоресурса из контекст: а", ex);
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Opens the fund view for choosing an external inforesource. It uses the same start concept
     * and metaconcept as IweProcessOpenContextMessage and passes only the "mode" parameter on.
     */
    public void runProduction(IweProcessOpenExtIrSelectionMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        IConcept c, mc;
        if (((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) {
            c = ((IRunningServiceInt) runningService).getUser().getDirectSuccessor("Мой Фонд");
            mc = myFundMetaConcept;
        } else {
            c = fundRoot;
            mc = ((IInforesourceInt) c.getInforesource().getMetaInforesource()).getRoot();
        }

        switchToNewState(c, 0, mc, null, null, null, null, msg.getParam("mode"));
        goToNavigation(msg, rc);
    }

    /**
     * Applies an inforesource picked in link mode; "mode" (default "frml") selects the slot.
     * "frml" sets the formulas inforesource, "trns" sets the language resources inforesource, and
     * "cntx" adds a context inforesource, throwing when addInforesourceContextIr returns false.
     * Any other mode only drops the state.
     */
    public void runProduction(IweProcessSetExtIrMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            // Outside link mode this StorageException is thrown before the try, so it leaves the
            // production instead of being stored in the state.
            if (!isLinkMode()) {
                throw new StorageException("Некорректный режим работы редактора");
            }
            // irId starts at 0, so the recovery code below still has a value when parsing "irid"
            // fails.
            long irId = 0;
            try {
                irId = Long.parseLong(msg.getParam("irid"));
                switch (msg.getParam("mode", "frml")) {
                    case "frml":
                        IInforesourceInt frmIr = getProcessedInforesource();
                        frmIr.setInforesourceFormulasIr(IacpaasToolboxImpl.get().storage().getInforesource(irId));
                        break;
                    case "trns":
                        IInforesourceInt trnIr = getProcessedInforesource();
                        trnIr.setLanguageResourcesIr(IacpaasToolboxImpl.get().storage().getInforesource(irId));
                        break;
                    case "cntx":
                        if (!getProcessedInforesource().addInforesourceContextIr(IacpaasToolboxImpl.get().storage().getInforesource(irId))) {
                            throw new StorageException("Не удалось добавить инфоресурс в контекст");
                        }
                        break;
                    default:
                        break;
                }
                // The link state is dropped only on success. On failure it stays, with the error
                // and, when it can be found, the chosen inforesource's root as "линкуемое понятие".
                dropCurrentState();
            } catch (NumberFormatException | StorageException ex) {
                L.error("Ошибка при установке выбранного инфоресурса: ", ex);
                String exceptionMessage = ex.getMessage();
                if (exceptionMessage == null || "".equals(exceptionMessage)) {
                    exceptionMessage = "Внутренняя ошибка при добавлении инфоресурса";
                }
                // The error goes into the "ссылка" of the link state that is still current,
                // replacing any earlier "сообщение об ошибке".
                IConceptGenerator linkInfo = (IConceptGenerator) getCurrentState().getDirectSuccessor("ссылка");
                IConcept errorMessage = ((IConceptInt) linkInfo).getDirectSuccessorByMeta("сообщение об ошибке");
                if (errorMessage != null) {
                    errorMessage.getEditor(this).setValue(exceptionMessage);
                } else {
                    linkInfo.generateWithValue("сообщение об ошибке", exceptionMessage);
                }
                // The recovery lookup has its own try, so a second StorageException is only logged
                // and the stored error stays. The relation id 0 anchors the view on the picked
                // root without a relation.
                try {
                    IConcept linkedConcept = IacpaasToolboxImpl.get().storage().getInforesource(irId).getRoot();
                    IConceptInt linkedC = ((IConceptInt) linkInfo).getDirectSuccessor("линкуемое понятие");
                    if (linkedC != null) {
                        linkedC.delete();
                    }
                    IConceptGenerator linkedCGen = linkInfo.generateCopy("линкуемое понятие");
                    linkedCGen.generateLink("Язык ИРУО", linkedConcept);
                    saveLastConceptAndRel(linkedConcept, 0, true);
                } catch (StorageException ex2) {
                    L.error("Ошибка при установке выбранного инфоресурса: ", ex2);
                }
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Detaches an external inforesource; "mode" defaults to "frml" and unknown modes do nothing.
     * "frml" and "trns" clear the formulas or the language resources slot. "cntx" removes the
     * context inforesource whose id is in "irid".
     */
    public void runProduction(IweProcessRemoveExtIrMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            switch (msg.getParam("mode", "frml")) {
                case "frml":
                    IInforesourceInt frmIr = getProcessedInforesource();
                    frmIr.removeInforesourceFormulasIr();

                    break;
                case "trns":
                    IInforesourceInt trnIr = getProcessedInforesource();
                    trnIr.removeLanguageResourcesIr();
                    break;
                case "cntx":
                    try {
                        long irId = Long.parseLong(msg.getParam("irid"));
                        getProcessedInforesource().removeInforesourceContextIr(IacpaasToolboxImpl.get().storage().getInforesource(irId));
                    } catch (NumberFormatException | StorageException ex) {
                        L.error("Ошибка при откреплении ИР контекста: ", ex);
                    }
                    break;
                default:
                    break;
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Loads operation codes from an uploaded ZIP, reading only entries whose full name is exactly
     * "Operations.txt", "Operations.java" or "Operations.class". The text is decoded as UTF-8, and
     * the other two are kept as Blobs named after their entries. The processed inforesource is
     * updated only when all three are present, and the outcome text replaces "статус операций" in
     * the local root. An empty upload changes nothing.
     */
    public void runProduction(IweProcessUploadOperationsMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            UiParamsMessage.File inF = msg.getFile("operations_code");
            L.info("Загружен файл: " + inF.name);
            if (inF.data.getSize() > 0) {
                String errorText;
                // One 1 KB buffer is shared by all three entries. Each entry is copied chunk by
                // chunk until read returns a value not greater than 0.
                int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                try (ZipInputStream zis = new ZipInputStream(new BlobInputStream(inF.data))) {
                    ZipEntry ze = zis.getNextEntry();
                    String nextFileName;
                    String info = null;
                    Blob source = null;
                    Blob bytecode = null;
                    while (ze != null) {
                        nextFileName = ze.getName();
                        if (!ze.isDirectory() && nextFileName.equals("Operations.txt")) {
                            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                                int length;
                                while ((length = zis.read(buffer)) > 0) {
                                    bytes.write(buffer, 0, length);
                                }
                                bytes.flush();
                                bytes.close();
                                info = bytes.toString(StandardCharsets.UTF_8);
                            }
                        } else if (!ze.isDirectory() && nextFileName.equals("Operations.java")) {
                            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                                int length;
                                while ((length = zis.read(buffer)) > 0) {
                                    bytes.write(buffer, 0, length);
                                }
                                bytes.flush();
                                bytes.close();
                                source = new Blob(nextFileName, bytes.toByteArray());
                            }
                        } else if (!ze.isDirectory() && nextFileName.equals("Operations.class")) {
                            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                                int length;
                                while ((length = zis.read(buffer)) > 0) {
                                    bytes.write(buffer, 0, length);
                                }
                                bytes.flush();
                                bytes.close();
                                bytecode = new Blob(nextFileName, bytes.toByteArray());
                            }
                        }
                        // If the archive holds the same name twice, the later entry overwrites the
                        // earlier value.
                        ze = zis.getNextEntry();
                    }
                    zis.closeEntry();
                    zis.close();
                    // Missing files are checked in a fixed order (text, source, bytecode), and
                    // only the first missing one is named. For example, an archive holding only
                    // Operations.class reports the missing Operations.txt.
                    if (info == null) {
                        errorText = "В архиве отсутствует файл с описанием кодов операций (Operations.txt)";
                    } else if (source == null) {
                        errorText = "В архиве отсутствует файл с исходным кодом кодов операций (Operations.java)";
                    } else if (bytecode == null) {
                        errorText = "В архиве отсутствует файл с байткодом кодов операций (Operations.class)";
                    } else {
                        IInforesourceInt processedInforesource = getProcessedInforesource();
                        processedInforesource.setInforesourceOperationsInfo(info);
                        processedInforesource.setInforesourceOperationsSource(source);
                        processedInforesource.setInforesourceOperationsBytecode(bytecode);
                        errorText = "Коды операций обновлены";
                    }
                } catch (IOException ex) {
                    errorText = "Ошибка при распаковке ZIP архива с кодами операций: " + ex.getMessage();
                }
                // The old status concept is deleted before the new one is generated, so the local
                // root holds one "статус операций".
                IConceptInt opStatus = ((IInforesourceInt) local).getRoot().getDirectSuccessorByMeta("статус операций");
                if (opStatus != null) {
                    opStatus.delete();
                }
                local.generateFromRoot().generateWithValue("статус операций", errorText);
            }
            goToNavigation(msg, rc);
        } else {
            goToNavigation(msg, rc);

        }
    }

    /**
     * Clears the source, bytecode and description of the operation codes, then records "Коды
     * операций удалены" as the single status in the local root.
     */
    public void runProduction(IweProcessRemoveOperationsMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        if (!isIwvService()) {
            IInforesourceInt processedInforesource = getProcessedInforesource();
            processedInforesource.clearInforesourceOperationsSource();
            processedInforesource.clearInforesourceOperationsBytecode();
            processedInforesource.clearInforesourceOperationsInfo();
            IConceptInt opStatus = ((IInforesourceInt) local).getRoot().getDirectSuccessorByMeta("статус операций");
            if (opStatus != null) {
                opStatus.delete();
            }
            local.generateFromRoot().generateWithValue("статус операций", "Коды операций удалены");
        }
        goToNavigation(msg, rc);
    }

    /**
     * Toggles the privacy state of the processed inforesource, but only when the current user is
     * its owner. Other users get the page rebuilt with no change and no message.
     */
    public void runProduction(IweProcessSwitchPrivacyStateMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IInforesource processedInforesource = getProcessedInforesource();
        if (((IRunningServiceInt) runningService).getUser().is(ff.getInforesourceOwner(processedInforesource))) {
            ff.setInforesourcePrivacyState(processedInforesource, !ff.getInforesourcePrivacyState(processedInforesource));
        }
        setDoNotScroll();
        goToNavigation(msg, rc);
    }

    /**
     * Toggles the lock state under the same owner rule as the privacy switch.
     */
    public void runProduction(IweProcessSwitchLockStateMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IInforesource processedInforesource = getProcessedInforesource();
        if (((IRunningServiceInt) runningService).getUser().is(ff.getInforesourceOwner(processedInforesource))) {
            ff.setInforesourceLockState(processedInforesource, !ff.getInforesourceLockState(processedInforesource));
        }
        setDoNotScroll();
        goToNavigation(msg, rc);
    }

    /**
     * Takes the processed inforesource out of the fund for its owner. It is first passed to
     * UserUtils.putIrToDownloadsIfNotInMF; then the relation from the fund node at the
     * inforesource's path to its root is deleted, and the inforesource is marked as being in the
     * personal fund. A StorageException stops the sequence and is only logged, and steps already
     * done are not undone.
     */
    public void runProduction(IweProcessExcludeFromFundMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IInforesourceInt processedInforesource = getProcessedInforesource();
        IConceptInt currentUser = ((IRunningServiceInt) runningService).getUser();
        if (currentUser.is(ff.getInforesourceOwner(processedInforesource))) {
            try {
                UserUtils.putIrToDownloadsIfNotInMF(processedInforesource, currentUser);
                fundRoot.getSuccessor(FundUtils.getInforesourcePath(processedInforesource)).getOutcomingRelation(processedInforesource.getRoot()).delete();
                ff.setInforesourceIsInPersonalFund(processedInforesource, true);
            } catch (StorageException ex) {
                L.error("Не удалось вернуть ЕХ в МФ из-за ошибки: " + ex.getMessage());
            }
        }
        goToNavigation(msg, rc);
    }

    /**
     * Manages other users' access to the processed inforesource, and only its owner may use it.
     * "revoke_access" removes every user holding the given "access" kind, "read" or "write"; any
     * other kind matches no one. The other operations take e-mail addresses, resolve all of them
     * first, and then apply "add_read", "add_write", "switch_access" or "no_access" to each user.
     * A StorageException or a non-owner request replaces the "пользователи" concept in the local
     * root with a fresh one holding an error text.
     */
    public void runProduction(IweProcessUserMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IInforesourceInt processedInforesource = getProcessedInforesource();
        IConceptInt currentUser = ((IRunningServiceInt) runningService).getUser();
        if (currentUser.is(ff.getInforesourceOwner(processedInforesource))) {
            try {
                String operation = msg.getParam("operation");
                if ("revoke_access".equals(operation)) {
                    String accessType = msg.getParam("access");
                    IConceptInt[] users;
                    switch (accessType) {
                        case "read":
                            users = ff.getInforesourceReadUsers(processedInforesource);
                            break;
                        case "write":
                            users = ff.getInforesourceWriteUsers(processedInforesource);
                            break;
                        default:
                            users = new IConceptInt[0];
                            break;
                    }
                    for (IConceptInt user : users) {
                        UserUtils.removeAccessToIrAndLinkInMFundNotify(processedInforesource, user);
                    }
                } else {
                    String[] other_user_emails = msg.getParam("other_user_email")
                            .replaceAll("\\s*;\\s*", "/").replaceAll("\\s*,\\s*", "/").replaceAll("\\s+", "/").split("/");
                    ArrayList<IConceptInt> otherUsers = new ArrayList<>();
                    // All addresses are resolved before any change is made. An unknown address or
                    // the owner's own address therefore aborts the whole request with nothing
                    // granted.
                    for (String other_user_email : other_user_emails) {
                        IConceptInt otherUser = UserUtils.getUserByEmail(other_user_email.trim());
                        if (otherUser == null) {
                            throw new StorageException("Не найден пользователь с указанным e-mail адресом: " + other_user_email);
                        }
                        if (currentUser.is(otherUser)) {
                            throw new StorageException("Невозможно изменить собственный доступ к инфоресурсу");
                        }
                        otherUsers.add(otherUser);
                    }
                    for (IConceptInt otherUser : otherUsers) {
                        // switch_access turns a reader into a writer and a writer into a reader,
                        // and throws for a user with neither. no_access removes access only from
                        // users with read access. An error part way through leaves the users
                        // handled earlier already changed, and an unknown operation does nothing.
                        switch (operation) {
                            case "add_read":
                                UserUtils.giveReadAccessToIrAndLinkToMFundNotify(processedInforesource, otherUser, true);
                                break;
                            case "add_write":
                                UserUtils.giveWriteAccessToIrAndLinkToMFundNotify(processedInforesource, otherUser, true);
                                break;
                            case "switch_access":
                                if (ff.isInforesourceReadUser(processedInforesource, otherUser)) {
                                    UserUtils.giveWriteAccessToIrAndLinkToMFundNotify(processedInforesource, otherUser, true);
                                } else if (ff.isInforesourceWriteUser(processedInforesource, otherUser)) {
                                    UserUtils.giveReadAccessToIrAndLinkToMFundNotify(processedInforesource, otherUser, true);
                                } else {
                                    throw new StorageException("Пользователь не имеет доступа к инфоресурсу");
                                }
                                break;
                            case "no_access":
                                if (ff.userHasReadAccessToIr(processedInforesource, otherUser)) {
                                    UserUtils.removeAccessToIrAndLinkInMFundNotify(processedInforesource, otherUser);
                                } else {
                                    throw new StorageException("Пользователь не имеет доступа к инфоресурсу");
                                }
                                break;
                        }
                    }
                }
            } catch (StorageException ex) {
                // The old "пользователи" concept is deleted before a copy is generated, so the
                // error text sits in a single fresh concept.
                IConceptInt usersInLsd;
                if ((usersInLsd = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("пользователи")) != null) {
                    usersInLsd.delete();
                }
                local.generateFromRoot().generateCopy("пользователи").generateWithValue("сообщение об ошибке",
                        "Ошибка при работе с доступом пользователей: " + ex.getMessage());
            }
        } else {
            IConceptInt usersInLsd;
            if ((usersInLsd = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("пользователи")) != null) {
                usersInLsd.delete();
            }
            local.generateFromRoot().generateCopy("пользователи").generateWithValue("сообщение об ошибке",
                    "Операция доступна только владельцу инфоресурса");
        }
        setDoNotScroll();
        goToNavigation(msg, rc);
    }

    /**
     * Flips automatic generation; the "mode" parameter carries the current setting. "true"
     * disables it, and anything else enables it and adds "fullAutoGenerate"="true" to the message.
     * The view is anchored on the processed inforesource's root, and "autoGenerate" is passed on
     * as true only when generation was just enabled.
     */
    public void runProduction(IweProcessSwitchAutoGenerateMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        boolean autoGenerate = false;
        if (!isIwvService()) {
            boolean isAutoGenerateEnabled = Boolean.parseBoolean(msg.getParam("mode", "false"));
            if (isAutoGenerateEnabled) {
                disableAutoGeneration();
            } else {
                enableAutoGeneration();
                autoGenerate = true;
                msg.addParam("fullAutoGenerate", "true");
            }
            saveLastConceptAndRel(getProcessedInforesource().getRoot(), 0, true);
        }
        setDoNotScroll();
        msg.addParam("autoGenerate", Boolean.toString(autoGenerate));
        goToNavigation(msg, rc);
    }

    /**
     * Handles an external agent's answer to a generation request. After checking the message
     * against an open generation entry, it either shows or stores the interface the agent
     * returned, or finishes the generation with the concept the agent made. In that case it
     * unfolds the concept and may send a show request to the lookup-table agent. Invalid data
     * raise a MasException naming the sender's agent.
     */
    public void runProduction(GenerateSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        GenerateSubnetworkReplyIntMessage msg = new GenerateSubnetworkReplyIntMessage(message.getInforesource(), mas);
        IConcept headConcept = msg.getConcept();
        IConcept metaConcept = msg.getMetaConcept();
        Long metaRelId = msg.getMetaRelationId();
        IConcept genConcept = msg.getGeneratedConcept();
        IConceptInt iFace = (IConceptInt) msg.getInterface();
        if (headConcept == null || metaConcept == null) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону GenerateSubnetworkReplyMessage с неверными данными: "
                    + "понятие, от которого выполняется порождение = '" + headConcept + "'; метапонятие = '" + metaConcept + "'. "
                    + "Ни одно из этих данных не может быть null.");
        }
        // metaRelId is a Long and may be null; it is checked before findInGeneration is called
        // with it.
        if (metaRelId == null) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону GenerateSubnetworkReplyMessage с неверными данными: "
                    + "не удаётся найти метаотношение для порождения, проверьте передаваемые параметры (понятие, от которого выполняется порождение = '" + headConcept + "'; метапонятие = '" + metaConcept + "').");
        }
        IConceptGenerator generationHead = findInGeneration(headConcept, metaRelId);
        if (generationHead == null) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону GenerateSubnetworkReplyMessage: "
                    + "по полученным из сообщения данным не удалось найти выполняемое порождение, проверьте передаваемые параметры "
                    + "(понятие, от которого выполняется порождение = '" + headConcept + "'; метапонятие = '" + metaConcept + "'; метаотношение = '" + metaRelId + "').");
        }

        // Exactly one of the generated concept and the interface must be given, so both null and
        // both present are rejected. For example, an agent that returns a concept and an interface
        // at once gets this MasException.
        if ((genConcept == null) == (iFace == null)) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону GenerateSubnetworkReplyMessage с неверными данными: "
                    + "порожденное понятие = '" + genConcept + "'; интерфейс = '" + iFace + "'. Должно быть получено ЛИБО порожденное понятие, ЛИБО интерфейс.");
        }

        if (genConcept == null) {
            // The kind of interface is judged by the name of the inforesource that holds the meta
            // relation end of the first outgoing relation of "atrs".
            IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
            IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
            if ("aRdr".equals(elementMetaIr.getName())) {
                // An "aRdr" interface gets the system attributes
                // "actionForExternalAgent"="generate" plus "cId", "mcId" and "mrId", holding the
                // head concept id, metaconcept id and meta relation id. It is shown in a window at
                // once, and the method returns after decreasing the counter, without navigating.
                IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
                sysAttrs.generateWithName("atr", "actionForExternalAgent").generateWithValue("val", "generate");
                sysAttrs.generateWithName("atr", "cId").generateWithValue("nval", ((IConceptInt) headConcept).getId());
                sysAttrs.generateWithName("atr", "mcId").generateWithValue("nval", ((IConceptInt) metaConcept).getId());
                sysAttrs.generateWithName("atr", "mrId").generateWithValue("nval", metaRelId);
                rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
                decreaseExternalCallsCount();
                return;
            } else if ("aDoB".equals(elementMetaIr.getName())) {
                rc.uiShowWindowResultMessage.create(getUiView(), loadUIAbstractModel()).setInterface(iFace);
                decreaseExternalCallsCount();
                return;
            } else {
                // Any other interface is embedded in the generation form. Its file buttons are
                // enriched, and the previous "IfEl" link of the generation entry is replaced, so
                // the entry holds one interface.
                enrichSelectFileButtons(iFace, true, msg);
                IConcept iFaceOld = ((IConceptInt) generationHead).getDirectSuccessorByMeta("IfEl");
                if (iFaceOld != null) {
                    ((IConceptInt) generationHead).getOutcomingRelation(iFaceOld).delete();
                }
                generationHead.generateLink("IfEl", iFace);
            }
        } else {
            // With a generated concept the generation entry is closed. The relation to unfold
            // comes from getLastGeneratedRelForUnfolding, or failing that from the first incoming
            // relation of the concept from its own inforesource.
            removeFromGeneration(headConcept, metaRelId);
            IRelationInt newRel = getLastGeneratedRelForUnfolding(genConcept, metaRelId);
            if (newRel == null) {
                newRel = ((IConceptInt) genConcept).getIncomingRelationsFromSameInforesource()[0];
            }
            if (newRel != null) {
                List<Long> unfoldedConceptsIds = new ArrayList<>();
                List<IConceptInt> badUndfoldings = new ArrayList<>();
                IConceptInt currentState = getCurrentState();
                // Unfolded entries without a "Язык ИРУО" successor are collected and deleted. The
                // ids of the others form unfoldedConceptsIds, which keeps a concept from being
                // unfolded twice.
                for (IConceptInt c : currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors()) {
                    IConceptInt subConcept = c.getDirectSuccessorByMeta("Язык ИРУО");
                    if (subConcept != null) {
                        unfoldedConceptsIds.add(subConcept.getId());
                    } else {
                        badUndfoldings.add(c);
                    }
                }
                for (IConceptInt badUndfolding : badUndfoldings) {
                    badUndfolding.delete();
                }
                IConceptInt agentCall = getLookupTableAgentCall(newRel.getMetaRelationEnd());
                // A "сделать полное раскрытие" child in the agent call makes the whole subtree of
                // the new concept unfold. Otherwise only the concept itself is unfolded, and only
                // when fewer than 1000 entries are unfolded, it is nonterminal and it is not
                // already listed. For example, with 1000 entries already unfolded, nothing more is
                // unfolded and no show request is sent.
                boolean needFullUnfold = agentCall.getDirectSuccessor("сделать полное раскрытие") != null;
                IConceptInt endC = (IConceptInt) newRel.getEnd();
                if (needFullUnfold) {
                    addToUnfoldedWithAllSubconcepts(endC, newRel.getId(), endC, unfoldedConceptsIds);
                } else if (currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors().length < 1000
                        && endC.isNonterminal()
                        && !unfoldedConceptsIds.contains(endC.getId())) {
                    IConceptGenerator unfoldedHead = addToUnfolded(endC, newRel.getId(), false);
                    unfoldedConceptsIds.add(endC.getId());
                    // When the lookup table also calls an agent for showing, a show request is
                    // sent. It goes directly by inforesource code when the agent's root has no
                    // "локальная структура данных". Otherwise it goes to a newly created instance,
                    // whose inforesource is linked under the unfolded entry as "Структура агента".
                    if (callAgentForShowing(agentCall)) {
                        AgentPtr agentInst;
                        IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                        long agentIrCode = agentIr.getCode();
                        IConcept lookupParams = agentCall.getDirectSuccessor("параметры");
                        ShowSubnetworkIntMessage ssm;
                        if (agentIr.getRoot().getDirectSuccessorByMeta("локальная структура данных") == null) {
                            ssm = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentIrCode).getInforesource(), mas);
                        } else {
                            agentInst = createAgentInstance(agentIrCode);
                            unfoldedHead.generateLink("Структура агента", agentInst.getAgentInforesource());
                            ssm = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
                        }
                        ssm.setData(endC, newRel.getId())
                                .setLookupTableParameters(lookupParams)
                                .setUIAbstractModel(loadUIAbstractModel())
                                .setLanguage(getCurrentLanguage());
                        // The counter is raised for the show request just sent, before the
                        // decrease at the end of the method.
                        increaseExternalCallsCount();
                        L.info("Отправляю сообщение на отображение внешним агентом '" + agentIr.getName()
                                + "' (владелец: " + UserUtils.getUserNameAndEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(agentIr))
                                + "; код инфоресурса: " + agentIrCode
                                + ") под понятием " + InforesourcePathes.getPathFromRoot(endC, true));
                    }
                }
            }
        }
        // Navigation happens only when decreaseExternalCallsCount() returns true, as in the other
        // reply handlers.
        if (decreaseExternalCallsCount()) {
            goToNavigation(msg, rc);
        }
    }

    /**
     * Handles an external agent's answer to an edit request for a concept that has an open edit
     * entry. The previous "IfEl" interface link is always removed first. A returned interface is
     * either shown in a window ("aRdr", "aDoB") or embedded as the new "IfEl". No interface closes
     * the edit entry, and for a terminal concept also its first unfolded entry.
     */
    public void runProduction(ProcessSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        ProcessSubnetworkReplyIntMessage msg = new ProcessSubnetworkReplyIntMessage(message.getInforesource(), mas);
        IConcept concept = msg.getConcept();
        IConceptInt iFace = (IConceptInt) msg.getInterface();
        if (concept == null) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону ProcessSubnetworkReplyMessage с неверными данными: "
                    + "не указано обрабатываемое понятие.");
        }
        IConceptGenerator editionHead = findFirstInEditing(concept);
        if (editionHead == null) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону ProcessSubnetworkReplyMessage с неверными данными: "
                    + "обрабатываемое понятие = '" + concept + "' не является редактируемым.");
        }
        IConcept iFaceOld = ((IConceptInt) editionHead).getDirectSuccessorByMeta("IfEl");
        if (iFaceOld != null) {
            ((IConceptInt) editionHead).getOutcomingRelation(iFaceOld).delete();
        }
        if (iFace != null) {
            IRelationInt attributesRel = iFace.getDirectSuccessor("atrs").getOutcomingRelations()[0];
            IInforesource elementMetaIr = attributesRel.getMetaRelationEnd().getInforesource();
            IInforesource irUI = loadUIAbstractModel();
            // The ui field is replaced with a helper built on the freshly loaded UI model, the
            // same model used for the window below.
            ui = new UiBuildHelper(irUI);
            // An "aRdr" window receives "actionForExternalAgent"="edit" and the concept id as
            // "cId"; no metaconcept or meta relation ids are added here.
            if ("aRdr".equals(elementMetaIr.getName())) {
                IConceptGenerator sysAttrs = iFace.getDirectSuccessor("sats").getGenerator();
                sysAttrs.generateWithName("atr", "actionForExternalAgent").generateWithValue("val", "edit");
                sysAttrs.generateWithName("atr", "cId").generateWithValue("nval", ((IConceptInt) concept).getId());
                rc.uiShowWindowResultMessage.create(getUiView(), irUI).setInterface(iFace);
                decreaseExternalCallsCount();
                return;
            } else if ("aDoB".equals(elementMetaIr.getName())) {
                rc.uiShowWindowResultMessage.create(getUiView(), irUI).setInterface(iFace);
                decreaseExternalCallsCount();
                return;
            } else {
                enrichSelectFileButtons(iFace, false, msg);
                editionHead.generateLink("IfEl", iFace);
            }
        } else {
            ((IConceptInt) editionHead).delete();
            if (concept.isTerminal()) {
                ((IConceptInt) findFirstInUnfolded(concept)).delete();
            }
        }
        if (decreaseExternalCallsCount()) {
            goToNavigation(msg, rc);
        }
    }

    /**
     * Deletes a subtree; "rDel" names the relation to delete and defaults to 0. For the processed
     * root with 0, the whole content is cleared. For a relation, a lookup-table agent may take
     * over the deletion, and then a delete request is sent; otherwise the view state is cleaned up
     * and the relation is deleted here.
     */
    public void runProduction(IweProcessDeleteMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        boolean autoGenerate = false;
        boolean goToNavigation = true;
        if (!isIwvService()) {
            long delRelId = Long.parseLong(msg.getParam("rDel", "0"));
            IConceptInt concept = msg.getParamConcept();
            if (concept != null && (delRelId == 0 || CacheObject.exists(delRelId))) {
                IInforesourceInt processedInforesource = getProcessedInforesource();
                if (concept.getInforesource().is(processedInforesource)) {
                    IConceptInt processedInforesourceRoot = processedInforesource.getRoot();
                    // Any concept other than the root proceeds, and the root proceeds only when a
                    // relation id is given. The root with "rDel" 0 falls to the full clear below.
                    if (!concept.is(processedInforesourceRoot) || delRelId != 0) {
                        for (IRelationInt outcomingRelation : concept.getOutcomingRelations()) {
                            // Only the outgoing relation with the given id is processed, and the
                            // loop stops after it.
                            if (outcomingRelation.is(delRelId)) {
                                IConceptInt agentCall = null;
                                if (hasLookupTables()) {
                                    agentCall = getHashedLookupTableAgentCall(outcomingRelation.getMetaRelationEnd());
                                }

                                if (agentCall != null && callAgentForDeleting(agentCall)) {
                                    AgentPtr agentInst;
                                    IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                                    long agentIrCode = agentIr.getCode();
                                    IConcept lookupParams = agentCall.getDirectSuccessor("параметры");
                                    DeleteSubnetworkIntMessage dsm;
                                    if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
                                        dsm = new DeleteSubnetworkIntMessage(rc.deleteSubnetworkResultMessage.create(agentIrCode).getInforesource(), mas);
                                    } else {
                                        agentInst = createAgentInstance(agentIrCode);
                                        dsm = new DeleteSubnetworkIntMessage(rc.deleteSubnetworkResultMessage.create(agentInst).getInforesource(), mas);
                                    }
                                    dsm.setData(concept, delRelId)
                                            .setLookupTableParameters(lookupParams);
                                    increaseExternalCallsCount();
                                    // No navigation runs now. The DeleteSubnetworkReplyMessage
                                    // handler calls goToNavigation when
                                    // decreaseExternalCallsCount() returns true.
                                    goToNavigation = false;
                                    L.info("Отправляю сообщение на удаление внешним агентом '" + agentIr.getName()
                                            + "' (владелец: " + UserUtils.getUserNameAndEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(agentIr))
                                            + "; код инфоресурса: " + agentIrCode
                                            + ") под понятием " + InforesourcePathes.getPathFromRoot(concept, true));
                                } else {
                                    // If the end concept is the one currently shown and there is
                                    // earlier history, the current state is dropped, so the view
                                    // leaves the concept being deleted. Otherwise only its
                                    // unfolded entry for this relation is removed.
                                    IConcept endC = outcomingRelation.getEnd();
                                    if (endC.is(getCurrentConcept()) && getHistory().length > 1) {
                                        dropCurrentState();
                                    } else {
                                        IConceptGenerator unfolded;
                                        if ((unfolded = findInUnfolded(endC, delRelId)) != null) {
                                            ((IConceptInt) unfolded).delete();
                                        }
                                    }
                                    // The view is re-anchored on the parent through the first
                                    // incoming relation under which the parent is unfolded. If
                                    // none is unfolded, inRelId keeps the id of the last relation
                                    // looked at, and it is used only when the concept is the root.
                                    // All of this runs before the relation is deleted.
                                    boolean saveLastConceptAndRel = false;
                                    long inRelId = 0;
                                    for (IRelationInt inRel : concept.getIncomingRelations(true)) {
                                        inRelId = inRel.getId();
                                        if (isInUnfolded(concept, inRelId)) {
                                            saveLastConceptAndRel = true;
                                            break;
                                        }
                                    }
                                    if (concept.is(processedInforesourceRoot) || saveLastConceptAndRel) {
                                        saveLastConceptAndRel(concept, inRelId, true);
                                        setDoNotScroll();
                                    }
                                    outcomingRelation.delete();
                                    autoGenerate = true;
                                }
                                break;
                            }
                        }
                    } else {
                        // Clearing the root: the modification lists are cleared, the root becomes
                        // the last concept, every outgoing relation of the root is deleted, and
                        // then removeOrphanConcepts is called on the processed inforesource.
                        clearModificationListsInState();
                        saveLastConceptAndRel(concept, 0, true);
                        processedInforesourceRoot.getEditor().deleteAllOutcomingRelations();
                        processedInforesource.removeOrphanConcepts();
                        autoGenerate = true;
                    }
                }
            }
        }
        // "autoGenerate" is "true" after a local delete or a full clear. It is "false" when an
        // agent took over or nothing was deleted.
        msg.addParam("autoGenerate", Boolean.toString(autoGenerate));
        if (goToNavigation) {
            goToNavigation(msg, rc);
        }
    }

    /**
     * Handles the external agent's confirmation of a deletion. The concept must be given and must
     * belong to the processed inforesource; otherwise a MasException naming the sender's agent is
     * thrown. The view is then re-anchored on the concept the same way as after a local delete,
     * and the page is rebuilt only when decreaseExternalCallsCount() returns true.
     */
    public void runProduction(DeleteSubnetworkReplyMessage message, EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        DeleteSubnetworkReplyIntMessage msg = new DeleteSubnetworkReplyIntMessage(message.getInforesource(), mas);
        IConceptInt concept = (IConceptInt) msg.getConcept();
        if (concept == null) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону DeleteSubnetworkReplyMessage с неверными данными: "
                    + "не указано понятие содержимое которого было удалено (или модифицировано путем удаления части содержимого - одного или более исходящих отношений).");
        }
        IInforesourceInt processedInforesource;
        if (!concept.getInforesource().is(processedInforesource = getProcessedInforesource())) {
            throw new MasException("От стороннего агента '" + getAgentFullNameByInforesource(rc.getSender().getAgentInforesource()) + "' пришло сообщение по шаблону DeleteSubnetworkReplyMessage с неверными данными: "
                    + "понятие = '" + concept + "' содержимое которого было удалено (или модифицировано путем удаления части содержимого - одного или более исходящих отношений) "
                    + "не принадлежит обрабатываемому инфоресурсу '" + processedInforesource.getName() + "'.");
        }
        boolean saveLastConceptAndRel = false;
        long inRelId = 0;
        for (IRelationInt delRel2 : concept.getIncomingRelations(true)) {
            inRelId = delRel2.getId();
            if (isInUnfolded(concept, inRelId)) {
                saveLastConceptAndRel = true;
                break;
            }
        }
        IConcept processedInforesourceRoot = processedInforesource.getRoot();
        if (concept.is(processedInforesourceRoot) || saveLastConceptAndRel) {
            saveLastConceptAndRel(concept, inRelId, true);
            setDoNotScroll();
        }
        if (decreaseExternalCallsCount()) {
            goToNavigation(msg, rc);
        }
    }
}

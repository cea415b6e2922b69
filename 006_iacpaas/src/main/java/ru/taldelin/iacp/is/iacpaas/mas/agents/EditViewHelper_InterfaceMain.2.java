package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mjson.Json;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    //<editor-fold defaultstate="collapsed" desc="Функции формирования интерфейса">
    /**
     * Формирует заголовок понятия.
     *
     * @param isRootForm Показываем ли мы здесь корень формы?
     * @param viewMode Если true, то понятие только просматривается:
     * форма редактирования и значки изменения не выводятся.
     * @return Json заголовка понятия
     * @throws PlatformException
     */
    private Json generateConceptHeader(IConceptInt concept, IRelationInt relation, IConcept metaConcept, boolean isRootForm, boolean viewMode) throws PlatformException {
        // Any StorageException raised while building the header is logged and turned into an error
        // section, so one unreadable concept does not break the rest of the page.
        // PlatformException still propagates to the caller.
        try {
            // relId 0 stands for "no incoming relation" (the root form). Every per-concept state
            // lookup below is keyed by the pair (concept id, relId), so the same concept under two
            // relations keeps separate state.
            long relId = 0;
            if (relation != null) {
                relId = relation.getId();
            }

            // headerContainsEdition приобретает true, если понятие можно редактировать прямо в хэдере.
            boolean headerContainsEdition = isInEditing(concept, relId) && !viewMode;

            Json conceptHeader;

            if (headerContainsEdition && !isReadOnlyMode) {
                conceptHeader = uij.jklass("iwe-concept-edition-form", generateConceptEditForm(concept, relation));
            } else {
                FundFacet ff = IacpaasToolboxImpl.get().fund();
                Json depCloneSymbol = null;
                // A dependent clone is marked with "↕". Within the same inforesource, the hint
                // holds only the path to the original. Across inforesources, it names the
                // original's inforesource.
                IConcept originalConcept = concept.getOriginalConcept();
                if (originalConcept != null) {
                    IInforesourceInt originalConceptInforesource = (IInforesourceInt) originalConcept.getInforesource();
                    IInforesource conceptInforesource = concept.getInforesource();
                    if (conceptInforesource.is(originalConceptInforesource)) {
                        depCloneSymbol = uij.jtext("↕", $$.$$("dep_clone_of_concept_0", "'" + conceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'"));
                    } else {
                        String hint;
                        if (ConceptType.ROOT == originalConcept.getType()) {
                            hint = "зависимый клон корневого понятия инфоресурса '" + getCachedInforesourceFullPath(originalConceptInforesource, true) + "'";
                        } else {
                            // путь к понятию скрывается, если у пользователя нет доступа к личному инфоресурсу оригинала
                            boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptInforesource) && !ff.userHasReadAccessToIr(originalConceptInforesource, ((IRunningServiceInt) runningService).getUser());
                            String pathToConceptHint = doNotShowFullPath
                                    ? "(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)"
                                    : "(путь к понятию: '" + originalConceptInforesource.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";

                            hint = "зависимый клон понятия из инфоресурса '" + getCachedInforesourceFullPath(originalConceptInforesource, true) + "' " + pathToConceptHint;
                        }
                        depCloneSymbol = uij.jtext("↕", hint);
                    }
                }

                Json originalConceptSymbol = null;

                // The hint gives the number of clones and the number of distinct inforesources
                // holding them. For example, three clones in two inforesources give 3 and 2.
                IConcept[] clonedConcepts = concept.getClonedConcepts();
                if (clonedConcepts.length > 0) {
                    Set<Long> irSet = new HashSet<>();
                    for (IConcept cc : clonedConcepts) {
                        irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
                    }
                    originalConceptSymbol = uij.jtext("✲", $$.$$("clones_amount_hint_01", clonedConcepts.length, irSet.size()));
                }

                Json inRelationsSymbol = null;

                // Incoming relations from the concept's own inforesource and from other
                // inforesources are merged. The marker appears only when there are more than one
                // in total. For example, two from the same inforesource plus one from another
                // gives a hint with 3 relations from 2 inforesources. metaConcept is dereferenced
                // here, so it must be non-null on this path.
                IRelationInt[] relsFromSameIr = concept.getIncomingRelations(true);
                IRelationInt[] relsFromOtherIrs = getIncomingRelations(concept, true);
                IRelationInt[] incomingRelations = ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
                if (!metaConcept.is(bufferMetaConcept) && incomingRelations.length > 1) {
                    Set<Long> irSet = new HashSet<>();
                    for (IRelation ir : incomingRelations) {
                        irSet.add(((IInforesourceInt) ir.getBegin().getInforesource()).getId());
                    }
                    inRelationsSymbol = uij.jtext("\u2b43", $$.$$("in_rels_amount_hint_01", incomingRelations.length, irSet.size()));
                }
                Json conceptName = null;
                Json foldAllChildren = null;
                long cId = concept.getId();
                ConceptType conceptType = concept.getType();
                Json conceptSymbol;
                // In the root form, the fold symbol is plain text and a separate "↺" link folds
                // all children ("fdsc"). Elsewhere the symbol itself is the fold link ("ffld") and
                // the name link hides successors.
                if (isRootForm) {
                    conceptSymbol = (ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType) ? uij.jtext("▼") : null;
                    foldAllChildren = (ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType) ? uij.jlink("↺", $$.$$("hide_root_contents"), ui.params("act", "fld", "mode", "fdsc", "cId", cId, "rId", relId)) : null;

                    if (isLinkMode) {
                        // In link mode, the root form's title names the selection in progress. The
                        // mode is the value of the first successor of "режим" under "ссылка" in
                        // the current state. A mode not listed leaves conceptName null.
                        IConceptInt mode = currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим");
                        String modeStr = null;
                        if (mode != null) {
                            modeStr = (String) mode.getDirectSuccessors()[0].getValue();
                        }
                        switch (modeStr) {
                            case "link":
                                conceptName = uij.jtext($$.$$("concept_for_link_selection"));
                                break;
                            case "sbnc":
                                conceptName = uij.jtext($$.$$("concept_for_subnetwork_cloning_selection"));
                                break;
                            case "depc":
                                conceptName = uij.jtext($$.$$("concept_for_dep_cloning_selection"));
                                break;
                            case "cntx":
                                conceptName = uij.jtext($$.$$("context_ir_selection"));
                                break;
                            case "frml":
                                conceptName = uij.jtext($$.$$("formulas_ir_selection"));
                                break;
                            case "trns":
                                conceptName = uij.jtext($$.$$("translations_ir_selection"));
                                break;
                        }
                    } else {
                        conceptName = uij.jtext(getTranslation(concept, relation),
                                ConceptType.ROOT == conceptType
                                ? $$.$$("inforesource_root_concept")
                                : $$.$$("selected_subgraph_root_concept"));
                    }
                } else {
                    conceptSymbol = (ConceptType.ROOT == conceptType || ConceptType.NONTERMINAL == conceptType) ? uij.jlink("▼", $$.$$("fold_subgraph"), ui.params("act", "fld", "mode", "ffld", "cId", cId, "rId", relId)) : null;
                    conceptName = uij.jlink(getTranslation(concept, relation), $$.$$("hide_successors"), ui.params("act", "fld", "cId", cId, "rId", relId));
                }

                // Without a relation, metaRelation stays null and isMetaEditing is asked about
                // null.
                IRelationInt metaRelation = null;
                boolean isMetaEditing;
                if (relation != null) {
                    metaRelation = relation.getMetaRelation();
                    isMetaEditing = isMetaEditing(metaRelation);
                } else {
                    isMetaEditing = isMetaEditing(null);
                }

                boolean makeSpaceBeforeMeta = true;
                Json conceptMeta = null;
                List<IRelationInt> outRels = null;
                // The meta part is built for every header except the root form in link mode.
                if (metaConcept != null && (!isLinkMode || !isRootForm)) {
                    String metaConceptRichNameOrValue = "";
                    String iruoPrimitivName = "";
                    outRels = getOutRelationsInMeta(concept);
                    // The set kind is judged from the first outgoing relation only. A meta end
                    // equal to listElementConceptId means list; anything else means alternative.
                    // No outgoing relations means no label.
                    if (outRels.size() > 0 && !isLinkMode) {
                        iruoPrimitivName = outRels.get(0).getMetaRelationEnd().is(listElementConceptId)
                                ? "{" + $$.$$("iwe_list") + "}"
                                : "{" + $$.$$("iwe_alternative") + "}";
                    }

                    if (isMetaEditing) {
                        if (!isLinkMode) {
                            conceptMeta = uij.jtext(outRels.size() > 0
                                    ? outRels.get(0).getMetaRelationEnd().is(listElementConceptId)
                                    ? "{" + $$.$$("iwe_list") + "}"
                                    : "{" + $$.$$("iwe_alternative") + "}"
                                    : "");
                        }
                    } else {
                        // Operator precedence makes this "(metaRelation is non-null and not a copy
                        // specifier) or the concept is a root". A root concept takes this branch
                        // even when metaRelation is null.
                        if (metaRelation != null && !metaRelation.isCopySp() || ConceptType.ROOT == conceptType) {
                            // In link mode, a concept whose meta is the IRUO root gets its shown
                            // meta from its own position. For a root, that is the root of its
                            // inforesource's meta inforesource. Otherwise it is the end of the
                            // meta relation of its first incoming relation from the same
                            // inforesource, which must exist.
                            if (isLinkMode && metaConcept.is(iruoRootId)) {
                                IRelationInt correctedMetaRelation = null;
                                IConcept endMetaConcept;
                                if (ConceptType.ROOT == conceptType) {
                                    endMetaConcept = ((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getRoot();
                                } else {
                                    correctedMetaRelation = concept.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
                                    endMetaConcept = correctedMetaRelation.getEnd();
                                }
                                // No name is shown when the derived meta is the IRUO root itself
                                // or lies in the initial inforesource.
                                if (!endMetaConcept.is(iruoRootId)
                                        && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
                                    String localName = getTranslation(endMetaConcept, correctedMetaRelation);
                                    metaConceptRichNameOrValue = "[" + localName + "]";
                                }
                            } else {
                                // The IRUO root is shown as "Λ" rather than by its name.
                                metaConceptRichNameOrValue = "[" + (metaConcept.is(iruoRootId) ? "Λ"
                                        : getTranslation(metaConcept, metaRelation)) + "]";
                            }
                        } else if (metaRelation != null && metaRelation.isCopySp()) {
                            String deepMetaText = getDeepMetaText(relation, metaRelation);
                            if (null != deepMetaText) {
                                metaConceptRichNameOrValue = deepMetaText;
                            }
                        }

                        Json metaHint = getMetaHint(metaRelation, metaConcept);

                        IInforesourceInt metaIr = (IInforesourceInt) metaConcept.getInforesource();
                        Json goToMetaIrIcon = null;

                        // кнопка перехода в метаинформационный ресурс корня для пользователя с доступом к нему
                        IConcept currUser = ((IRunningServiceInt) runningService).getUser();
                        // The jump to the meta inforesource is offered only for a root concept
                        // that is not meta-information, in the root form of an IWE/IWV service.
                        // The user must be the owner, be named "1", or be a read or write user of
                        // the meta inforesource.
                        if ((ConceptType.ROOT == conceptType) && !concept.isMetaInformation() && isIweIwvService() && isRootForm
                                && (currUser.is(ff.getInforesourceOwner(metaIr)) || "1".equals(currUser.getName())
                                || ff.isInforesourceReadUser(metaIr, currUser) || ff.isInforesourceWriteUser(metaIr, currUser))) {
                            // mcId is the root of the meta inforesource's own meta inforesource,
                            // and rId is 0 because a root has no incoming relation.
                            goToMetaIrIcon = uij.jiconButton("iwe-make-current", "cur",
                                    $$.$$("iwe_make_current_meta"),
                                    ui.params("cId", ((IConceptInt) metaConcept).getId(),
                                            "mcId", ((IInforesourceInt) metaIr.getMetaInforesource()).getRoot().getId(),
                                            "rId", 0));
                        }
                        boolean isPrimalConcept = metaConcept.is(iruoRootId);
                        // The hint on the meta text is the meta inforesource's full path for
                        // roots, "Язык ИРУО" for a concept whose meta is the IRUO root, and
                        // nothing otherwise.
                        conceptMeta = uij.jsec("iwe-inline-form", null,
                            uij.jtext(metaConceptRichNameOrValue
                                        + ("".equals(iruoPrimitivName) ? "" : " " + iruoPrimitivName),
                                    ConceptType.ROOT == conceptType
                                    ? getCachedInforesourceFullPath(metaIr, true)
                                    : (isPrimalConcept ? "Язык ИРУО" : null)), metaHint == null ? null : uij.jspace(), metaHint, goToMetaIrIcon);
                    }

                    // Precedence groups this as "(no meta text and not meta editing) or (meta
                    // editing, not link mode and no outgoing relations)". In either case nothing
                    // follows the name, so the spacer before the meta part is dropped. When the
                    // meta part is skipped entirely, the flag stays true.
                    if ("".equals(metaConceptRichNameOrValue) && !isMetaEditing || isMetaEditing && !isLinkMode && outRels.size() <= 0) {
                        makeSpaceBeforeMeta = false;
                    }
                }

                //Комментарий
                String comment = "";
                Json conceptComment = null;
                // A non-empty relation comment takes priority, and the concept's comment is used
                // only when it is empty. The "*" hint shows the translated text, while read-only
                // mode below shows the raw comment.
                if (relation != null) {
                    comment = relation.getComment();
                }
                if ("".equals(comment)) {
                    comment = concept.getComment();
                }
                if (!"".equals(comment)) {
                    conceptComment = uij.jtext("*", getTranslation(comment));
                }

                //Отображаемое как текст
                Json showAsText = null;

                //Отображаемое как структура
                Json showAsStructure = null;

                if (!isMetaEditing && hasLookupTables) {
                    IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
                    if (grammarConcept != null) {
                        final boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                        // The grammar's "структурный вид" successor makes the structural view the
                        // default, and the two lists hold per-concept overrides. Exactly one of
                        // the two buttons appears whenever a grammar exists. For example, with a
                        // structural default and no text override, the concept is shown as a
                        // structure and the "to text" button is offered.
                        if ((isDefaultViewStruct && findInTextRepresentationList(concept, relId) == null
                                || !isDefaultViewStruct && findInStructRepresentationList(concept, relId) != null)) {
                            showAsText = uij.jiconButton("iwe-to-text", "stxt", "show-text-view",
                                    ui.params("cId", cId, "rId", relId));
                        } else if (!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null
                                || isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null) {
                            showAsStructure = uij.jiconButton("iwe-to-struct", "stct", "отобразить в структурном виде",
                                    ui.params("cId", cId, "rId", relId));
                        }
                    }
                }

                // linkMode stays empty outside link mode or when there is no relation, so the save
                // checks below receive an empty mode.
                String linkMode = "";
                if (relation != null && isLinkMode) {
                    linkMode = (String) currentState.getDirectSuccessor("ссылка")
                            .getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
                }
                // The first matching form wins: save link, save dependent clone, then selecting a
                // whole inforesource for the context, formulas or translations list, and only then
                // the ordinary header with icons.
                if (relation != null && isLinkMode && canSaveLinkToConcept(relation, metaRelation, linkMode, null)) {
                    conceptHeader = generateSaveLinkForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName,
                            conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
                } else if (relation != null && isLinkMode && canSaveDepClone(relation, metaRelation, linkMode, null)) {
                    conceptHeader = generateSaveDepCloneForm(concept, conceptType, conceptSymbol, foldAllChildren, inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptName,
                            conceptMeta, relation, conceptComment, makeSpaceBeforeMeta, showAsText, showAsStructure);
                } else {
                    // Only the root of an inforesource can be chosen here, and its whole
                    // inforesource is appended to the end of the context list. The mode is read
                    // from the state again; it holds the same value as linkMode.
                    if (relation != null && isLinkMode && "cntx".equals(currentState.getDirectSuccessor("ссылка")
                            .getDirectSuccessor("режим").getDirectSuccessors()[0].getValue())
                            && relation.getEnd().getType() == ConceptType.ROOT) {
                        conceptHeader = uij.jform("fLnk",
                                uij.jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(), foldAllChildren,
                                        foldAllChildren == null ? null : uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                        originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                        conceptName, uij.jspace(),
                                        uij.jiconButton("iwe-add-context", "seir", "добавить инфоресурс в конец списка контекстных инфоресурсов",
                                                ui.params("mode", "cntx", "irid", ((IInforesourceInt) concept.getInforesource()).getId()))));
                    } else if (relation != null && isLinkMode && "frml".equals(linkMode) && relation.getEnd().getType() == ConceptType.ROOT
                            && relation.getEnd().getInforesource().getMetaInforesource().is(formulasStructureIr)) {
                        conceptHeader = uij.jform("fLnk",
                                uij.jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(), foldAllChildren,
                                        foldAllChildren == null ? null : uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                        originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                        conceptName, uij.jspace(),
                                        uij.jiconButton("iwe-set-formulas", "seir", "установить инфоресурс в качестве инфоресурса с формулами",
                                                ui.params("mode", "frml", "irid", ((IInforesourceInt) concept.getInforesource()).getId()))));
                    } else if (relation != null && isLinkMode && "trns".equals(linkMode) && relation.getEnd().getType() == ConceptType.ROOT
                            && relation.getEnd().getInforesource().getMetaInforesource().is(langResStructureIr)) {
                        conceptHeader = uij.jform("fLnk",
                                uij.jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(), foldAllChildren,
                                        foldAllChildren == null ? null : uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                        originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                        conceptName, uij.jspace(),
                                        uij.jiconButton("iwe-set-lang-res", "seir", $$.$$("translation_ir_select_make"),
                                                ui.params("mode", "trns", "irid", ((IInforesourceInt) concept.getInforesource()).getId()))));
                    } else {
                        // Modification icons are hidden in link, view and read-only modes. This
                        // also disables delete, move and the set type change.
                        boolean hideModificationIcons = isLinkMode || viewMode || isReadOnlyMode;

                        Json allIncomingRelsInfo = null;
                        // In enforced edit mode, the header starts with "total/broken" followed by
                        // the names of the begin concepts. A relation whose begin cannot be read
                        // counts as broken and adds no name. For example, three relations with one
                        // broken give "3/1 a; b;".
                        if (isEnforceEditMode) {
                            int brokenRelsAmount = 0;
                            StringBuilder incomingConceptNames = new StringBuilder();
                            IRelationInt[] inRels = concept.getIncomingRelations();
                            for (IRelation inRel : inRels) {
                                try {
                                    incomingConceptNames.append(" ").append(inRel.getBegin().getName()).append(";");
                                } catch (StorageException ex) {
                                    brokenRelsAmount++;
                                }
                            }

                            incomingConceptNames.insert(0, inRels.length + "/" + brokenRelsAmount);

                            allIncomingRelsInfo = uij.jtext(">", incomingConceptNames.toString());
                        }

                        // значок смены типа набора исходящих отношений (СПИСОК / АЛЬТЕРНАТИВА)
                        Json invertSetRelType = null;
                        Json invertSetRelTypeErrorMsg = null;

                        // A non-null element means a change of the outgoing set type is already in
                        // progress for this (concept, relId) pair.
                        IConceptInt invertListElement = (IConceptInt) findInInverting(concept, relId);

                        boolean showInvertSetRelTypeIcon = !hideModificationIcons && hasOutrelsToInvertSetRelType(outRels);

                        // With no change in progress, the icon has three states. It is disabled
                        // when list to alternative is not allowed. It carries a warning when the
                        // change is list to alternative. It is plain when the change is
                        // alternative to list.
                        if (invertListElement == null) {

                            if (showInvertSetRelTypeIcon) {

                                boolean invertFromListToAlt = invertFromListToAlt(outRels);

                                // вопрос состоит в том, есть ли ограничения на преобразование СПИСОК -> АЛЬТЕРНАТИВА
                                if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))  {

                                    invertSetRelType = uij.jseq("iwe-icon-button-disabled", null,
                                        uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями"));

                                }
                                else if (invertFromListToAlt) {

                                    invertSetRelType = uij.jseq(
                                        uij.jiconButton("iwe-invert-set-type", "inv",
                                                    "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
                                                    ui.params("cId", cId, "rId", relId)),
                                        uij.jklass("iwe-error",
                                                uij.jtext("\ud83d\udda2 ", "1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"
                                                        + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены. \n"
                                                        + "2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."
                                                )
                                        )
                                );

                                }
                                else {

                                    invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК",
                                        ui.params("cId", cId, "rId", relId));

                                }
                            }
                        } else {
                            // The stored error message is shown even when the invert icon itself
                            // is hidden.
                            IConceptInt errorMessage = invertListElement.getDirectSuccessorByMeta("сообщение об ошибке");
                            if (errorMessage != null) {
                                invertSetRelTypeErrorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessage.getValue()));
                            }
                            IConceptInt[] metaConceptLabels = invertListElement.getDirectSuccessorsByMeta("метка метапонятия");
                            // With two or more meta-concept labels, the user must choose which
                            // branch keeps its relations. Key 0 stands for "any concept". Options
                            // are built from a HashMap, so their order is not defined. With one
                            // label or none, this falls back to the plain icons.
                            if (metaConceptLabels.length > 1) {
                                Map<Long, String> optionValues = new HashMap<>();
                                optionValues.put(0L, "[любое понятие]");
                                for (IConceptInt metaConceptLabelC : metaConceptLabels) {
                                    optionValues.put(metaConceptLabelC.getId(), (String) metaConceptLabelC.getValue());
                                }
                                List<Json> metaConceptsNameOrValuesOptions = new ArrayList<>();
                                for (Map.Entry<Long, String> optionValuesEntry : optionValues.entrySet()) {
                                    metaConceptsNameOrValuesOptions.add(uij.jklass("iwe-option", uij.joption(
                                            optionValuesEntry.getValue(),
                                            String.valueOf(optionValuesEntry.getKey()), "")));
                                }

                                invertSetRelType
                                        = showInvertSetRelTypeIcon ? (uij.jklass("iwe-inline-form", uij.jform(
                                        "formInvertSetRelType",
                                        uij.jselect("invert_set_rel_type",
                                                "выберите понятие, такое, что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"
                                                + DataConverter.getConceptNameOrStringedValue(concept)
                                                + "' и входящему в выбранное из списка (остальные отношения, исходящие из этого понятия-экземпляра, будут удалены)",
                                                metaConceptsNameOrValuesOptions.toArray(
                                                        new Json[metaConceptsNameOrValuesOptions.size()])),
                                        uij.jbutton($$.$$("Изменить"), "inv"),
                                        uij.jbutton($$.$$("Отменить"), "cinv"),
                                        uij.jadditionalParams(ui.params("cId", cId, "rId", relId))
                                ))) : null;
                            } else {
                                if (showInvertSetRelTypeIcon) {

                                    boolean invertFromListToAlt = invertFromListToAlt(outRels);

                                    // вопрос состоит в том, есть ли ограничения на преобразование СПИСОК -> АЛЬТЕРНАТИВА
                                    if (showDisabledInvertSetRelTypeIcon(outRels, invertFromListToAlt))  {

                                        invertSetRelType = uij.jseq("iwe-icon-button-disabled", null,
                                            uij.jiconButtonDisabled("iwe-invert-set-type", "Невозможно изменить тип набора исходящих из понятия отношений на 'АЛЬТЕРНАТИВА', поскольку среди его прямых потомков есть понятия с одинаковыми именами/значениями"));

                                    }
                                    else if (invertFromListToAlt) {

                                        invertSetRelType = uij.jseq(
                                            uij.jiconButton("iwe-invert-set-type", "inv",
                                                        "изменить тип набора исходящих из понятия отношений на АЛЬТЕРНАТИВА",
                                                        ui.params("cId", cId, "rId", relId)),
                                            uij.jklass("iwe-error",
                                                    uij.jtext("\ud83d\udda2 ", "1. Возможно потребуется выбрать понятие, такое что в целевых инфоресурсах будут оставлены отношения (исходящие из одного понятия-экземпляра), порожденные по отношению, выходящему из понятия '"
                                                            + DataConverter.getConceptNameOrStringedValue(concept) + "' и входящему в выбранное из списка. Остальные отношения, исходящие из этого понятия-экземпляра, будут удалены\". \n"
                                                            + "2. Факультативные спецификаторы исходящих из понятия отношений будут заменены на их не факультативные аналоги."
                                                    )
                                            )
                                        );

                                    }

                                    else {

                                        invertSetRelType = uij.jiconButton("iwe-invert-set-type", "inv", "изменить тип набора исходящих из понятия отношений на СПИСОК", ui.params("cId", cId, "rId", relId));

                                    }
                                }
                            }
                        }

                        Json spec = null;
                        Json restr = null;
                        // The specifier and restrictor are shown only while editing meta
                        // information. The restrictor is omitted for PROXY.
                        if (isMetaEditing && relation != null && !isLinkMode) {
                            RelationSpecifierType relEndSp = relation.getEndSp();
                            spec = uij.jtext("(" + relEndSp.toString() + ")", relEndSp.prompt());
                            if (RelationSpecifierType.PROXY != relEndSp) {
                                RelationRestrictorType relRestrType = relation.getRestrictorType();
                                restr = uij.jtext("(" + relRestrType.toString() + ")", relRestrType.prompt());
                            }
                        }

                        // No "make current" button for the root form, link mode, a missing
                        // relation or terminal concepts. Its hint depends on whether editing is
                        // possible.
                        Json curr = isRootForm || isLinkMode || relation == null
                                || ConceptType.TERMINAL_SORT == conceptType || ConceptType.TERMINAL_VALUE == conceptType
                                ? null : uij.jiconButton("iwe-make-current", "cur",
                                        !viewMode && !isReadOnlyMode ? $$.$$("iwe_make_current_edit") : $$.$$("iwe_make_current_view"), false,
                                        ui.params("cId", cId, "rId", relId, "mcId", ((IConceptInt) metaConcept).getId()));
                        Json edit = null;
                        if (!hideModificationIcons) {
                            edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"), ui.params("cId", cId, "rId", relId));
                        }

                        long relBegId = 0;
                        if (relation != null) {
                            relBegId = ((IConceptInt) relation.getBegin()).getId();
                        }
                        IRelation[] generatedRelations = null;
                        IRelation[] generatedForAfterProxyRelations = null;
                        boolean hasGeneratedRelations = false;
                        boolean hasGeneratedAfterProxyRelations = false;
                        Json delete = null;

                        if (hideModificationIcons == false) {

                            IConceptInt processedIrRoot = null;
                            // The assignment to processedIrRoot only runs when concept is
                            // currentConcept, because of short-circuit evaluation. The else branch
                            // is reached only when concept is currentConcept and currentConcept is
                            // that root, so processedIrRoot is always set there.
                            if (!concept.is(currentConcept) || !currentConcept.is(processedIrRoot = processedInforesource.getRoot())) {

                                boolean hasRelationsFromOtherIrs = false;
                                boolean hasClonedConcepts = false;
                                // Clones and relations from other inforesources count as
                                // dependencies only for a non-root concept reached by at most one
                                // relation from its own inforesource.
                                boolean hasOnlyInRelFromSameIr = relsFromSameIr.length <= 1;

                                // For a non-PROXY relation, the warning lists the relations
                                // generated from it. For a PROXY relation in meta editing, it
                                // lists the relations reported as violated for PROXY instead.
                                if (RelationSpecifierType.PROXY != relation.getEndSp()) {
                                    generatedRelations = relation.getGeneratedRelations();
                                    hasGeneratedRelations = generatedRelations.length > 0;
                                } else if (isMetaEditing) {
                                    IRelationEditor relationEditor = relation.getEditorUnsafe();
                                    generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                                    hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
                                }

                                if (hasOnlyInRelFromSameIr && ConceptType.ROOT != conceptType) {
                                    hasClonedConcepts = clonedConcepts.length > 0;

                                    hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
                                }

                                // при наличии зависимостей удаление сопровождается предупреждением о них
                                if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs
                                        || hasGeneratedAfterProxyRelations) {
                                    // Each kind of dependency adds its own sentence to the
                                    // warning, in this fixed order: clones, generated relations,
                                    // PROXY-violated relations, then relations from other
                                    // inforesources.
                                    String hint = (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + " " : "")
                                            + (hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + " " : "")
                                            + (hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "")
                                            + (hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : "");

                                    // The tooltip and the confirmation text share the hint. In the
                                    // confirmation, the line break is written as a literal
                                    // backslash-n sequence rather than a newline character.
                                    delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") + " " + hint,
                                            $$.$$("iwe_delete") + " \""+ getConceptNameOrValueTranslationOrShortBlob(concept, relation, getConceptNameOrValueWithSortBlob(concept)) + "\"?" + "\\n" + hint,
                                            ui.params("rDel", relId, "cId", relBegId));

                                } else {
                                    delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
                                            $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(concept, relation, getConceptNameOrValueWithSortBlob(concept)) + "\"?",
                                            ui.params("rDel", relId, "cId", relBegId));
                                }
                            } else {
                                // для корня обрабатываемого инфоресурса удаление означает очистку инфоресурса
                                String hint = $$.$$("iwe_clear_ir") + "\n"
                                  + "1. В инфоресурсе останется только корневое понятие. \n"
                                  + "2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. \n"
                                  + "3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. \n"
                                  + "4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены.";

                                String confirmationText = $$.$$("iwe_clear_ir") + "?" + "\\n"
                                  + "1. В инфоресурсе останется только корневое понятие. \\n"
                                  + "2. При наличии инфоресурсов, порожденных по данному, их содержимое также будет очищено. \\n"
                                  + "3. Все зависимые клоны понятий данного инфоресурса (кроме зависимых клонов корневого понятия) будут удалены. \\n"
                                  + "4. Все входящие из сторонних инфоресурсов отношения (кроме отношений, входящих в корневое понятие) будут удалены.";

                                // The clear request is addressed to the processed inforesource's
                                // root, not to the begin of the relation.
                                delete = uij.jiconButton("iwe-delete-with-warning", "del", hint, confirmationText,
                                        ui.params("rDel", relId, "cId", processedIrRoot.getId()));
                            }
                        }
                        Json infoIcon = null;
                        if (!isLinkMode && !currentState.hasDirectSuccessorWithNameOrValue("показать информацию о понятии")
                           && !isInEditing(concept, relId)) {
                            infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"), false,
                                ui.params("rId", relId, "cId", cId));
                        }
                        Json moveUp = null;
                        Json moveToTop = null;
                        Json moveDown = null;
                        Json moveToBottom = null;


                        // Siblings are the outgoing relations of this relation's begin. Without a
                        // relation, this is null and no move buttons appear.
                        IRelation[] outRelations = relation != null ? ((IConceptInt) relation.getBegin()).getOutcomingRelations() : null;

                        if (hideModificationIcons == false && !concept.is(currentConcept)) {

                            // первое отношение нельзя поднять выше
                            boolean additionalConditions = outRelations == null || (outRelations != null && outRelations.length > 0 && relation.is(outRelations[0]));

                            if (additionalConditions == false) {
                                // rRel selects the direction and "full" moves all the way to the
                                // end; both are passed as strings.
                                moveUp = uij.jiconButton("iwe-move-up", "num", $$.$$("move_up"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals"));
                                moveToTop = uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"), ui.params("rId", relId, "cId", relBegId, "rRel", "fals", "full", "true"));
                            }

                            // последнее отношение нельзя опустить ниже
                            additionalConditions = outRelations == null || (outRelations != null && outRelations.length > 0 && relation.is(outRelations[outRelations.length - 1]));

                            if (additionalConditions == false) {
                                moveDown = uij.jiconButton("iwe-move-down", "num", $$.$$("move_down"), ui.params("rId", relId, "cId", relBegId, "rRel", "true"));
                                moveToBottom = uij.jiconButton("iwe-move-down-full", "num", $$.$$("move_bottom"), ui.params("rId", relId, "cId", relBegId, "rRel", "true", "full", "true"));
                            }
                        }

                        Json saveBlob = null;
                        if (conceptType == ConceptType.TERMINAL_VALUE && concept.getValueType() == ValueType.BLOB && isIweIwvService()) {
                                saveBlob = uij.jiconButton("iwe-save-blob", "blob",
                                        "Сохранить двоичные данные в файл",
                                        ui.params("cId", cId));
                        }

                        Json switchMode = null;
                        // The mode switch appears only at the root form of the current concept,
                        // with a one-entry history, a service with outputs, no enforced edit, and
                        // a processed inforesource other than the initial one.
                        if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 && runningService.getService().getOutputs().length > 0 && !isEnforceEditMode && !processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource())) {
                            switchMode = uij.jiconButton("iwe-switch-mode", "swmd",
                                    $$.$$("переключиться в режим " + (isEditMode ? "просмотра" : "редактирования")),
                                    ui.params("tsm", "edit-view", "mode", Boolean.toString(isEditMode)));
                        }

                        Json switchAutoGeneration = null;
                        // The autogeneration toggle follows the same placement rules, but only in
                        // edit mode outside meta editing. The mode parameter carries the current
                        // setting.
                        if (isRootForm && concept.is(currentConcept) && getHistory().length == 1 && runningService.getService().getOutputs().length > 0 && !viewMode && isEditMode && !isMetaEditing) {
                            switchAutoGeneration = isAutoGenerationEnabled
                                    ? uij.jiconButton("iwe-open-icons", "swag", $$.$$("отключить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled)))
                                    : uij.jiconButton("iwe-close-icons", "swag", $$.$$("включить автопорождение"), ui.params("mode", Boolean.toString(isAutoGenerationEnabled)));
                        }

                        Json autoGeneratedInfo = null;
                        IConceptInt agen;
                        // agen is assigned inside the condition and must have a "дата" successor
                        // holding a Date.
                        if (!isLinkMode && isEditMode && !isMetaEditing && (agen = findInAutoGenerated(concept, relId)) != null) {
                            autoGeneratedInfo = uij.jklass("iwe-concept-subheader", uij.jtext("(" + $$.$$("created_automatically") + " " + DataConverter.date2strNoMillisec((Date) agen.getDirectSuccessorByMeta("дата").getValue()) + ")"));
                        }

                        // Each optional element is followed by a spacer that is null whenever the
                        // element is null, so no stray spacers appear.
                        conceptHeader = uij.jsec(
                                allIncomingRelsInfo, allIncomingRelsInfo == null ? null : uij.jspace(),
                                conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
                                foldAllChildren, foldAllChildren == null ? null : uij.jspace(),
                                inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                originalConceptSymbol, originalConceptSymbol == null ? null : uij.jspace(),
                                depCloneSymbol, depCloneSymbol == null ? null : uij.jspace(),
                                conceptName, conceptComment == null ? null : uij.jspace(),
                                conceptComment, !makeSpaceBeforeMeta ? null : uij.jspace(),
                                conceptMeta, uij.jsec("iwe-concept-buttons", null,
                                        invertSetRelType, uij.jspace(),
                                        spec, spec == null ? null : uij.jspace(),
                                        restr, restr == null ? null : uij.jspace(),
                                        saveBlob, curr, edit,
                                        delete,
                                        moveToTop, moveUp, moveDown, moveToBottom,
                                        showAsText, showAsStructure,
                                        switchMode, switchAutoGeneration,
                                        infoIcon,
                                        autoGeneratedInfo),
                                invertSetRelTypeErrorMsg == null ? null :
                                        uij.jsec(
                                                invertSetRelTypeErrorMsg
                                        )

                        );
                        // In read-only mode, the full raw comment is added as a foldable block
                        // below the header.
                        if (isReadOnlyMode && !"".equals(comment)) {
                            conceptHeader = uij.jblocks(conceptHeader, uij.jklass("iwe-concept-comment", uij.junfolder("☰", true, uij.jtext(comment))));
                        }
                    }
                }
            }

            boolean needMarkAsLastConcept = needMarkAsLastConcept(concept, relId);
            // The anchor serves scrolling and the class serves highlighting. With both suppressed,
            // the header is left unchanged.
            if (needMarkAsLastConcept || isLastLinkedConceptAndRel(concept, relId)) {

                boolean isDoNotScroll = isDoNotScroll();
                boolean isDoNotHighlight = isDoNotHighlight();

                if (!isDoNotScroll && !isDoNotHighlight)
                    conceptHeader = uij.janchor(uij.jklass("iwe-last-concept", conceptHeader));
                else if (isDoNotScroll && !isDoNotHighlight)
                    conceptHeader = uij.jklass("iwe-last-concept", conceptHeader);
                else if (!isDoNotScroll && isDoNotHighlight)
                    conceptHeader = uij.janchor(conceptHeader);
            }

            // Search scroll buttons are added only for the marked last concept, not for the last
            // linked one.
            if (needMarkAsLastConcept && needAddSearchScrollsToLastConceptAndRel()) {
                conceptHeader = enrichWithSearchScrollButtons(conceptHeader);
            }

            Json pathToIrDescription = null;
            Json pathToConceptDescription = null;
            String irFullOrShortName;
            // Path lines appear only in the root form of the current concept.
            if (isRootForm && concept.is(currentConcept)) {
                FundFacet ff;
                if (!isLinkMode) {
                    IInforesourceInt ir = (IInforesourceInt) concept.getInforesource();
                    irFullOrShortName = getCachedInforesourceFullPath(ir, true);
                    ff = IacpaasToolboxImpl.get().fund();
                    IConceptInt user = ((IRunningServiceInt) runningService).getUser();
                    boolean showConceptPath = true;
                    // With read access, both paths are shown. Outside a personal fund without
                    // access, the inforesource path is shown, but the concept path is hidden for a
                    // private inforesource. In a personal fund without access, the inforesource is
                    // reported as not registered and no concept path is shown.
                    if (ff.userHasReadAccessToIr(ir, user)) {
                        pathToIrDescription = uij.jsec("iwe-path-to-ir", null, uij.jtext(irFullOrShortName, $$.$$("path_to_ir")));
                    } else if (!ff.isInforesourceInPersonalFund(ir)) {
                        pathToIrDescription = uij.jsec("iwe-path-to-ir", null, uij.jtext(irFullOrShortName, $$.$$("path_to_ir")));
                        if (ff.getInforesourcePrivacyState(ir)) {
                            showConceptPath = false;
                        }
                    } else {
                        pathToIrDescription = uij.jklass("iwe-path-to-ir", uij.jtext(irFullOrShortName, $$.$$("ir_not_registered")));
                        showConceptPath = false;
                    }
                    if (showConceptPath) {
                        InforesourcePathes.PathElement[] pathElements = InforesourcePathes.getPathToRoot(concept);
                        Json[] pathElementsView = new Json[pathElements.length];
                        for (int i = 0; i < pathElements.length; i++) {
                            InforesourcePathes.PathElement pathElement = pathElements[i];
                            pathElementsView[i] = uij.jklass("iwe-path-to-concept-element",
                                    uij.jtext(Pathes.checkAndQuote(getTranslation(pathElement.concept, pathElement.inRelation))));
                        }
                        pathToConceptDescription = uij.jsec("iwe-path-to-concept", $$.$$("path_to_concept"), pathElementsView);
                    }
                } else {
                    // In link mode, the subheader describes the available fund content and links
                    // to the linking and cloning guide instead.
                    pathToIrDescription = uij.jsec(
                            uij.jtext((((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) ? $$.$$("user_fund_content") + ". " : $$.$$("available_fund_content") + ". "),
                            uij.jextlink($$.$$("linking_and_cloning_guide_text"),
                                    null,
                                    $$.$$("linking_and_cloning_guide_link")));
                }
            }

            // интерфейс, сохранённый для развёрнутого понятия, выводится под заголовком
            IConcept iFaceFromAgent = null;
            // The key matches the (concept id, relId) pair used elsewhere. The agent's saved
            // interface is not shown while the header holds an edit form.
            IConceptInt unfEl = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId));
            if (unfEl != null) {
                iFaceFromAgent = unfEl.getDirectSuccessorByMeta("IfEl");
            }

            String usedCSSclass = "iwe-concept-header-with-hover";
            // This check ignores isReadOnlyMode, so an editable concept in read-only mode still
            // gets the plain class and loses the agent interface.
            if (headerContainsEdition) {
                usedCSSclass = "iwe-concept-header";
            }

            return uij.jsec(usedCSSclass, null, conceptHeader,
                    uij.jsec("iwe-concept-subheader", null, pathToIrDescription, pathToConceptDescription),
                    iFaceFromAgent != null && !headerContainsEdition ? uij.graphInterface(iFaceFromAgent) : null);
        }
        catch (StorageException ex) {
            L.error("При отображении concept-header возникла ошибка: ", ex);
            return uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_header_text"),
                    $$.$$("cannot_show_header_hint") + ": " + ex.getMessage()));
        }
    }

    /**
     * Создает структуру данных, отображающую данные истории перемещений по
     * понятийной модели.
     *
     * @return Json, содержащий данные истории перемещений.
     * @throws PlatformException
     */
    private Json generateHistory() throws PlatformException {
        // The last history entry is the current state and gets no link. For example, three states
        // give two links. With one state or none, no history section is produced.
        IConceptInt[] h = getHistory();
        if (h.length > 1) {
            Json[] hh = new Json[h.length - 1];
            for (int i = 0; i < h.length - 1; i++) {
                // Each link is labelled by the "Язык ИРУО" successor of that state's current
                // concept and returns to that state by its id.
                hh[i] = uij.jlink(getTranslation(h[i].getDirectSuccessor("текущее понятие").getDirectSuccessorByMeta("Язык ИРУО").getName()),
                        $$.$$("goto_state"),
                        ui.params("act", "prev",
                                   "stateId", h[i].getId()));
            }
            return uij.jsec("iwe-history", $$.$$("state_history"), hh);
        } else {
            return null;
        }
    }
    //</editor-fold>

}

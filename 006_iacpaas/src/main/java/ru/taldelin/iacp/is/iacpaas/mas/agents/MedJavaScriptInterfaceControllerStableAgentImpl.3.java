package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

/**
 * Builds a JSON tree of concepts into the shared json builder. The exporting methods only append
 * to it, so json must be set to a StringBuilder before the first call. The builder and
 * visitedConcepts are shared, so only one export at a time may run on an instance.
 */
public class MedJavaScriptInterfaceControllerStableAgentImpl extends MedHelper_ActStable {

    /**
     * Для формирования JSON-строки
     */
    private StringBuilder json = null;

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
        long relId = 0;
        if (inRelation != null) {
            relId = inRelation.getId();
        }
        // The header fields (languages, code, path) are written only for the inforesource root
        // when it is reached without an incoming relation (relId 0). If the root is reached again
        // through a relation, it gets no header.
        if (concept.is(exportedInforesource.getRoot()) && relId == 0) {
            Locale irLang = exportedInforesource.getInforesourceLanguage();
            if (irLang == null) {
                // если язык ИР не указан, проставляем русский
                exportedInforesource.setInforesourceLanguage(irLang = new Locale("ru"));
            }
            json.append("\"irLang\":\"").append(irLang.getISO3Language()).append("\",");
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
            json.append(",\"valueType\":\"").append(concept.getValueType().toString()).append('\"');
        }
        String conceptComment = concept.getComment();
        if (!"".equals(conceptComment)) {
            json.append(",\"comment\":\"").append(ConceptAndAttrUtils.forJSON(getTranslation(conceptComment))).append('\"');
        }
        boolean isMetaInformation = concept.isMetaInformation();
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
            json.append(",\"origConceptId\":\"").append(((IConceptInt)origCloneConcept).getId()).append('\"');
        }
        IConcept[] clonedConcepts = concept.getClonedConcepts();
        if (clonedConcepts.length > 0) {
            json.append(",\"hasDepClones\":\"true\"");
            Set<Long> irSet = new HashSet<Long>();
            StringBuilder clonedConceptIds = new StringBuilder();
            for (IConcept cc: clonedConcepts) {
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
        if (unfoldedConceptsIds.contains(cid)) {
            json.append(",\"open\":\"true\"");
        }
        // если такой метаконцепт является ключом в хеш-таблице вызовов агентов, помечаем концепт как агентвызывающий
        if (!isMetaInformation) {
            IConceptInt agentCall = getHashedLookupTableAgentCall(metaConcept);
            if (agentCall != null) {
                json.append(",\"agentCall\":\"true\"");
            }
        }
        // External concepts are expanded only when loadForExternalConcepts is set. Concepts of the
        // exported inforesource are always expanded.
        boolean loadExternalConcept = loadForExternalConcepts || !isExternalConcept;
        if (!isTerminal && !isVisitedConcept && loadExternalConcept) {
            // The concept is marked visited before its children are exported. A cycle back to it
            // then stops at the reusedConcept branch.
            visitedConcepts.add(cid);
            json.append(",\"childs\":[");
            IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
            if (outcomingRelations.length > 0) {
                for (IRelationInt outcomingRelation : outcomingRelations) {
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
        json.append('\"').append("cId").append("\":\"").append(concept.getId()).append("\",");
        json.append('\"').append("mrId").append("\":\"").append(((IRelationInt)potentialMetaRelation).getId()).
                append("\",");
        IConcept endMetaConcept = potentialMetaRelation.getEnd();
        json.append('\"').append("emcI").append("\":\"").append(((IConceptInt)endMetaConcept).getId()).append("\",");
        json.append("\"conceptType\":\"").append(endMetaConcept.getType().toString()).append("\",");
        json.append("\"name\":\"").append(ConceptAndAttrUtils.forJSON(
                getTranslation(DataConverter.getConceptNameOrStringedValue(endMetaConcept)))).
                append('\"');
        if (endMetaConcept.isTerminal()) {
            json.append(",\"valueType\":\"").append(endMetaConcept.getValueType().toString()).append('\"');
        }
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
        long relId = 0;
        if (inRelation != null) {
            relId = inRelation.getId();
        }
        if (concept.is(exportedInforesource.getRoot()) && relId == 0) {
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
        boolean isExternalConcept = !exportedInforesource.is(concept.getInforesource());
        if (isExternalConcept) {
            json.append(",\"externalConcept\":\"true\"");
        }
        IConcept origCloneConcept = concept.getOriginalConcept();
        if (origCloneConcept != null) {
            json.append(",\"depClone\":\"true\"");
            json.append(",\"origConceptId\":\"").append(((IConceptInt)origCloneConcept).getId()).append('\"');
        }
        IConcept[] clonedConcepts = concept.getClonedConcepts();
        if (clonedConcepts.length > 0) {
            json.append(",\"hasDepClones\":\"true\"");
            StringBuilder clonedConceptIds = new StringBuilder();
            for (IConcept cc: clonedConcepts) {
                clonedConceptIds.append(((IConceptInt)cc).getId()).append("; ");
            }
            json.append(",\"depClonesIds\":\"").append(clonedConceptIds.toString(), 0, clonedConceptIds.length() - 2).
                    append('\"');
        }
        String incomingRelationsBriefInfo = getIncomingRelationsBriefInfo(concept);
        if (incomingRelationsBriefInfo != null) {
            json.append(",\"hasManyInRels\":\"true\"");
        }
        // A visited concept is written without childs and without any reuse marker.
        if (!isTerminal && !isExternalConcept && !visitedConcepts.contains(cid)) {
            visitedConcepts.add(cid);
            json.append(",\"childs\":[");
            IRelationInt[] outcomingRelations = concept.getOutcomingRelations();
            if (outcomingRelations.length > 0) {
                for (IRelationInt outcomingRelation : outcomingRelations) {
                    exportRelatedConceptSimple((IConceptInt) (outcomingRelation.getEnd()), outcomingRelation, exportedInforesource);
                    json.append(",");
                }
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

}

package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.ISolverInt;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class MedJavaScriptInterfaceControllerStableAgentImpl extends MedHelper_ActStable {

    /**
     * Метод создает json-строку с информацией о детях переданной вершины необходимых для построения дерева в свернутой иерархии на клиенте.
     * Для детей, перечисленных в "childs" объекта jsonObject, информация о их детях добавляется рекурсивно (это нужно для того, чтобы клиент мог раскрыть иерархию дальше).
     */
    private String getFundTreeInfo(final IConceptInt concept, final Json jsonObject, UiParamsMessage msg) throws PlatformException {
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
                boolean isMetaEditing = isMetaEditing(metaRelation);
                String childMetaNameOrValue = "";
                // When the meta-relation is edited or copied, the name stays empty and the client
                // receives "meta":"".
                if (!isMetaEditing && !metaRelation.isCopySp()) {
                    // если не нужно редактировать мета-связь
                    if (childMeta.is(iruoRootId)) {
                        if (child.getType() == ConceptType.ROOT) {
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
        IRelationInt[] outRelations = fundRoot.getOutcomingRelations();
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
        Json json = Json.object();
        // "success" is sent as the string "true" or "false", not as a JSON boolean.
        json.set("success", Boolean.toString(isSuccess));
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
                gzipOutputStream.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            }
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
        List<IRelationInt> outMetaRelations = getOutRelationsInMeta(metaConcept);
        if (outMetaRelations.size() > 0) {
            return outMetaRelations.get(0).getMetaRelationEnd().is(altVariantConceptId);
        }
        return false;
    }

}

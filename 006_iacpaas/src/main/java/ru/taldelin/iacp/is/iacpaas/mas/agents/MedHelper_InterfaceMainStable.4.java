package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mjson.Json;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

abstract class MedHelper_InterfaceMainStable extends MedHelper_InterfaceSubStable {

    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

    /**
     * Генерирует отображение дочерних понятий.
     *
     * @param concept запрашиваемое понятие
     */
    private Json[] generateChildren(final IConceptInt concept, IConcept metaConcept, boolean isViewOnly, IRelationInt relation) throws PlatformException {
        // Stays null when the concept is terminal, or when outside link mode it is not the
        // unfolded concept for this relation. Callers must handle a null array.
        Json[] result = null;
        IConceptInt child;
        long childId;
        ConceptType childType;
        boolean isNonterminal;
        try {
            long relId = 0;
            if (relation != null)
                relId = relation.getId();
            // Here && binds tighter than ||, so link mode alone is enough. Otherwise the concept
            // must belong to the current concept's inforesource and match the unfold entry stored
            // for (concept id, relation id). A null relation is looked up with relation id 0.
            if (!concept.isTerminal() && (isLinkMode || concept.getInforesource().is(currentConcept.getInforesource()) && findFirstInUnfolded(concept).is(hashedUnfolds.get(new ConceptsPair(concept.getId(), relId))))) {
                if (!concept.isMetaInformation() && hasLookupTables) {
                    IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);
                    if (grammarConcept != null) {
                        // Ищем настройки отображения для табличных значений
                        boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                        // The grammar's "структурный вид" successor sets the default view. With a
                        // structural default, text is shown only for concepts in the
                        // text-representation list. With a text default, text is shown unless the
                        // concept is in the structure-representation list. In text mode, the whole
                        // child list is replaced by one synthesized text element.
                        if (!isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null || (isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null)) {
                            return new Json[]{uij.jtext(synthesizeText(grammarConcept, metaConcept, concept))};
                        }
                    }
                }
                IRelationInt[] outRelations = concept.getOutcomingRelations();
                Json prevChildrenLinks = null;
                Json nextChildrenLinks = null;
                {
                    if (outRelations.length > 100) {
                        // The current group number is kept as the "группа" successor of the unfold
                        // entry for this (concept, relation) pair. If that successor is absent,
                        // group 1 is shown. The value is stored as a Long.
                        IConceptInt groupNumberC = hashedUnfolds.get(new ConceptsPair(concept.getId(), relId)).getDirectSuccessorByMeta("группа");
                        int groupNumber = 1;
                        if (null != groupNumberC)
                            groupNumber = Long.valueOf((Long) groupNumberC.getValue()).intValue();
                        if (groupNumber > 1)
                            prevChildrenLinks = uij.jsec(insertSpaces(getChildrenGroupLinksList($$.$$("iwe_prev_successors") + ": ", 1, groupNumber - 1, concept, relId)));
                        int maxGroupNumber = Double.valueOf(Math.ceil(outRelations.length / 100.0)).intValue();
                        if (groupNumber < maxGroupNumber)
                            nextChildrenLinks = uij.jsec(insertSpaces(getChildrenGroupLinksList($$.$$("iwe_next_successors") + ": ", groupNumber + 1, maxGroupNumber, concept, relId)));
                        int lastOutRelNumber = 100 * groupNumber;
                        if (lastOutRelNumber > outRelations.length)
                            lastOutRelNumber = outRelations.length;
                        // Children are shown in pages of 100. For 250 relations there are ceil(250
                        // / 100.0) = 3 groups: group 1 covers indexes 0..99, group 2 covers
                        // 100..199, and group 3 is cut to 200..249 by the clamp above. Paging
                        // happens before the link-mode filtering below, so those filters only see
                        // the current page.
                        outRelations = Arrays.copyOfRange(outRelations, 100 * (groupNumber - 1), lastOutRelNumber);
                    }
                }
                if (isLinkMode) {
                    // фильтруем дочерние вершины
                    IInforesource[] allGeneratedIrs = new IInforesource[0];
                    boolean reduceIrs = false;
                    if (concept.is(fundRoot)) {
                        if (isEnforceEditMode()) {
                            List<IRelationInt> outRelsToPartitions = new ArrayList<>();
                            for (IRelationInt rel : outRelations) {
                                if (partitionMetaConcept.is(rel.getMetaRelationEnd())
                                        && (!reduceIrs || checkIrsInSection(rel.getEnd().getName(), allGeneratedIrs)))
                                    outRelsToPartitions.add(rel);
                            }
                            // The relation named by this fixed string is inserted at index 0, so
                            // it always comes before the partitions. If it is absent, only the
                            // partitions are listed.
                            IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot())
                                    .getOutcomingRelation("\ud83d\udccb");
                            if (relToBuffer != null)
                                outRelsToPartitions.add(0, relToBuffer);
                            outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
                        } else {
                            List<IRelationInt> outRelsToPartitions = new ArrayList<>();
                            // Outside enforced edit mode, only three partitions are offered, in
                            // this order: the partition of the processed inforesource,
                            // "Проблемно-независимая предметная область", and "Платформа IACPaaS".
                            // The current partition is skipped when it is one of the two fixed
                            // names, so neither appears twice. Names with no matching relation
                            // from the fund root are dropped.
                            String currentPartitionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
                            List<String> partitionNames = new ArrayList<>();
                            if (!"Проблемно-независимая предметная область".equals(currentPartitionName)
                                    && !"Платформа IACPaaS".equals(currentPartitionName)
                                    && (!reduceIrs || checkIrsInSection(currentPartitionName, allGeneratedIrs)))
                                partitionNames.add(currentPartitionName);
                            if (!reduceIrs || checkIrsInSection("Проблемно-независимая предметная область", allGeneratedIrs))
                                partitionNames.add("Проблемно-независимая предметная область");
                            if (!reduceIrs || checkIrsInSection("Платформа IACPaaS", allGeneratedIrs))
                                partitionNames.add("Платформа IACPaaS");
                            for (String partitionName : partitionNames) {
                                IRelationInt relToPartition = concept.getOutcomingRelation(partitionName);
                                if (relToPartition != null)
                                    outRelsToPartitions.add(relToPartition);
                            }
                            IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot())
                                    .getOutcomingRelation("\ud83d\udccb");
                            if (relToBuffer != null)
                                outRelsToPartitions.add(0, relToBuffer);
                            outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
                        }
                    } else if (metaConcept.is(partitionMetaConcept)) {
                        List<IRelationInt> outRelsToFolders = new ArrayList<>();
                        for (IRelationInt outRel : outRelations) {
                            if (folderMetaConcept.is(outRel.getMetaRelationEnd())
                                    && (!reduceIrs || checkIrsInFolder(outRel.getEnd(), allGeneratedIrs)))
                                outRelsToFolders.add(outRel);
                        }
                        outRelations = outRelsToFolders.toArray(new IRelationInt[outRelsToFolders.size()]);
                    } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
                        List<IRelationInt> outRels = new ArrayList<>();
                        for (IRelationInt outRel : outRelations) {
                            if (outRel.getMetaRelationEnd().is(folderMetaConcept)
                                    || (outRel.getMetaRelationEnd().is(iruoRootId)
                                    && (!reduceIrs || checkIrInIrs(outRel.getEnd().getInforesource(), allGeneratedIrs))))
                                outRels.add(outRel);
                        }
                        if (metaConcept.is(myFundMetaConcept)) {
                            IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot())
                                    .getOutcomingRelation("\ud83d\udccb");
                            if (relToBuffer != null)
                                outRels.add(0, relToBuffer);
                        }
                        outRelations = outRels.toArray(new IRelationInt[outRels.size()]);
                    }
                }
                // выделяем места для ссылок на предыдущую и/или следующую часть дочерних понятий
                if (prevChildrenLinks == null && nextChildrenLinks == null) // в обоих случаях null

                    result = new Json[outRelations.length];
                else if (prevChildrenLinks != null && nextChildrenLinks == null) { // prev = true, next = false

                    result = new Json[outRelations.length + 1]; // место для one prev link
                    result[0] = prevChildrenLinks;
                } else if (prevChildrenLinks == null && nextChildrenLinks != null) { // prev = false, next = true

                    result = new Json[outRelations.length + 1]; // место для one next link
                    result[outRelations.length] = nextChildrenLinks;
                } else { // в обоих случаях true

                    result = new Json[outRelations.length + 2]; // места как для one prev, так и для one next link
                    result[0] = prevChildrenLinks;
                    result[outRelations.length + 1] = nextChildrenLinks;
                }
                long cId = concept.getId();
                FundFacet ff = IacpaasToolboxImpl.get().fund();
                for (int i = 0; i < outRelations.length; i++) {
                    try {
                        // если достигли граница размеров IUQL-блока, то заканчиваем дальнейшеую отрисовку
                        // потомков
                        if (uij.jmaxUISizeReached()) {
                            // Children start at index 1 when a "previous" link occupies slot 0.
                            // This same offset must be used everywhere result is written, or a
                            // child will overwrite that link.
                            int index = i + (prevChildrenLinks == null ? 0 : 1);
                            // When the UI size limit is reached, one error entry is placed in the
                            // current slot and the loop stops. Every later slot in result stays
                            // null, including slots for children not yet drawn.
                            result[index] = uij.jsec("iwe-error", null, uij.jtext($$.$$("impossible_display_successors_text"), $$.$$("impossible_display_successors_hint")));
                            break;
                        }
                        long relToChildId = outRelations[i].getId();
                        child = (IConceptInt) outRelations[i].getEnd();
                        childId = child.getId();
                        IRelationInt metaRelation = outRelations[i].getMetaRelation();
                        IConcept metaEnd = metaRelation.getEnd();
                        childType = child.getType();
                        isNonterminal = child.isNonterminal();
                        boolean isIruoRoot = child.is(iruoRootId);
                        boolean needsMouseOver = true;
                        boolean showCurrIcon = isNonterminal && !isLinkMode && !isIruoRoot;
                        boolean showDeleteIcon = !isLinkMode && !isViewOnly && !isReadOnlyMode;
                        // Editing is offered unless the relation both must create a link and is a
                        // copy relation. It is never offered in link, view-only or read-only mode.
                        boolean showEditIcon = !isViewOnly && !isLinkMode && !isReadOnlyMode && (!metaRelation.mustCreateLink() || !metaRelation.isCopySp());
                        // показываем кнопку информации вне режима ссылок и для понятий в буфере
                        boolean isConceptInBuffer = metaRelation.getBegin().is(bufferMetaConcept);
                        // In link mode the info button is kept only for concepts inside the
                        // buffer.
                        boolean showInfoIcon = !isLinkMode || isConceptInBuffer;
                        Json conceptComment = null;
                        Json conceptSymbol = null;
                        Json inRelationsSymbol = null;
                        Json depCloneSymbol = null;
                        Json originalConceptSymbol = null;
                        Json meta = null;
                        Json curr = null;
                        Json delete = null;
                        Json edit = null;
                        Json moveUp = null;
                        Json moveToTop = null;
                        Json moveDown = null;
                        Json moveToBottom = null;
                        Json saveBlob = null;
                        Json spec = null;
                        Json restr = null;
                        Json infoIcon = null;
                        boolean outLink = false;      // если является исходящей ссылкой, то особым образом
                        // генерируем блок
                        boolean saveLink = false;      // в режиме редактирования ссылок добавляем ее в случае,
                        // если ссылка подходит под свойства метаотношения
                        boolean isMetaEditing = isMetaEditing(metaRelation);
                        boolean showAutoGeneratedText = !isLinkMode && !isReadOnlyMode && !isMetaEditing && !isNonterminal;
                        IConceptInt agen = null;
                        Json conceptInfo;
                        // если найдено, то текущий потомок является непосредственным дочерним, соответствующе
                        // обрабатываем его; осуществляется рекурсивный вызов данного метода
                        if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                            showCurrIcon = false;
                            showEditIcon = false;
                            showDeleteIcon = false;
                            showInfoIcon = false;
                            conceptInfo = generateFormForConcept(child, outRelations[i], metaEnd, false, isViewOnly);
                            needsMouseOver = false;
                        } else {
                            if (!isMetaEditing) {
                                if (!metaRelation.isCopySp()) {
                                    if (isLinkMode && metaEnd.is(iruoRootId)) {

                                        IRelationInt correctedMetaRelation = null;
                                        IConcept endMetaConcept;
                                        if (childType == ConceptType.ROOT)
                                            endMetaConcept = ((IInforesourceInt) child.getInforesource().getMetaInforesource())
                                                    .getRoot();
                                        else {
                                            // A non-root child is assumed to have at least one
                                            // incoming relation from its own inforesource. The
                                            // first such relation's meta relation supplies the
                                            // label. An empty array throws an index error here,
                                            // which the StorageException handlers do not catch.
                                            correctedMetaRelation = child.getIncomingRelationsFromSameInforesource()[0]
                                                    .getMetaRelation();
                                            endMetaConcept = correctedMetaRelation.getEnd();
                                        }
                                        // No meta label is drawn when the resolved meta concept is
                                        // the inforesource-language root or lives in the storage's
                                        // initial inforesource.
                                        if (!endMetaConcept.is(iruoRootId) && !endMetaConcept.getInforesource()
                                                .is(IacpaasToolboxImpl.get().storage().getInitialInforesource()))
                                            meta = uij.jtext("[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]");
                                    } else
                                        meta = uij.jtext("[" + (metaEnd.is(iruoRootId) ?
                                                "Λ" :
                                                getTranslation(metaEnd, metaRelation)) + "]", metaEnd.is(iruoRootId)
                                                ? "Язык ИРУО" : null);
                                } else {
                                    String deepMetaText = getDeepMetaText(outRelations[i], metaRelation);
                                    if (null != deepMetaText)
                                        meta = uij.jtext(deepMetaText);
                                }
                            }
                            // формирование всех знаков операций, которые должны быть видны пользователю; здесь
                            // нет проверок на понятие, так как операции одинаковы для любого понятия
                            // операция перемещения
                            moveUp = !isLinkMode && !isReadOnlyMode && !isViewOnly && i != 0 ?
                                    uij.jiconButton("iwe-move-up", "num",
                                            $$.$$("move_up"), ui.params("rId", relToChildId,
                                                    "cId", cId, "rRel", "fals")) : null;
                            // по кнопке перемещение в начало в начало
                            moveToTop = !isLinkMode && !isReadOnlyMode && !isViewOnly && i != 0 ?
                                    uij.jiconButton("iwe-move-up-full", "num", $$.$$("move_top"),
                                            ui.params("rId", relToChildId, "cId", cId,
                                                    "rRel", "fals", "full", "true")) :
                                    null;
                            moveDown = !isLinkMode && !isReadOnlyMode && !isViewOnly && i != (outRelations.length - 1) ?
                                    uij.jiconButton("iwe-move-down", "num",
                                            $$.$$("move_down"), ui.params(
                                                    "rId", relToChildId, "cId", cId, "rRel", "true")) :
                                    null;
                            // аналогично кнопка перемещения в конец
                            moveToBottom = !isLinkMode && !isReadOnlyMode && !isViewOnly && i !=
                                    (outRelations.length - 1) ? uij.jiconButton("iwe-move-down-full", "num",
                                    $$.$$("move_bottom"), ui.params("rId", relToChildId,
                                            "cId", cId, "rRel", "true", "full", "true")) :
                                    null;

                            saveBlob = null;
                            // The save-to-file button is offered only for BLOB terminal values,
                            // outside link mode, and only in the editor/viewer service.
                            if (childType == ConceptType.TERMINAL_VALUE && !isLinkMode &&
                                    child.getValueType() == ValueType.BLOB && isIweIwvService()) {
                                saveBlob = uij.jiconButton("iwe-save-blob", "blob", "Сохранить " +
                                                "двоичные данные в файл",
                                        ui.params("cId", childId));
                            }
                            // комментарий к отношению, или (если его не определен) к понятию
                            String comment = outRelations[i].getComment();
                            // An empty relation comment falls back to the concept's comment. The
                            // asterisk is drawn only when the resulting text is non-empty.
                            if ("".equals(comment))
                                comment = child.getComment();
                            if (!"".equals(comment))
                                conceptComment = uij.jtext("*", getTranslation(comment));
                            // если текущее понятие принадлежит другому ИР, то скорее всего это ссылка в режиме
                            // редактирования ссылок
                            IInforesourceInt childIR = (IInforesourceInt) child.getInforesource();
                            // спецификатор отношения, если не в режиме редактирования ссылок
                            spec = isMetaEditing && !isLinkMode ? uij.jtext("(" + outRelations[i].getEndSp()
                                            .toString() + ")",
                                    outRelations[i].getEndSp().prompt()) : null;
                            // restrictor, если определен и не в режиме редактирования ссылок
                            restr = isMetaEditing && !isLinkMode && RelationSpecifierType.PROXY != outRelations[i].getEndSp() ?
                                    uij.jtext("(" + outRelations[i].getRestrictorType().toString() + ")",
                                            outRelations[i].getRestrictorType().prompt()) : null;
                            // A child from another inforesource than the current concept is drawn
                            // as an outgoing link. In link mode, this applies only when the child
                            // is also outside the parent's inforesource and the relation does not
                            // begin at a partition, personal fund or folder meta concept and does
                            // not begin or end at the buffer meta concept. Those fund-navigation
                            // relations stay ordinary rows so they can be browsed.
                            if (!childIR.is(currentConcept.getInforesource()) &&
                                    (!isLinkMode ||
                                            !metaRelation.getBegin().is(partitionMetaConcept)
                                                    && !metaRelation.getBegin().is(myFundMetaConcept)
                                                    && !metaRelation.getBegin().is(folderMetaConcept)
                                                    && !concept.getInforesource().is(childIR)
                                                    && !metaRelation.getEnd().is(bufferMetaConcept)
                                                    && !metaRelation.getBegin().is(bufferMetaConcept))) {

                                IConcept currUser = ((IRunningServiceInt) runningService).getUser();
                                Json linkSymbol;
                                String irPath = getCachedInforesourceFullPath(childIR, true);
                                if (ConceptType.ROOT == childType) {
                                    linkSymbol = uij.jtext("→", "ссылка на корневое понятие " +
                                            "инфоресурса '" + irPath + "'");
                                } else {
                                    // The full path is hidden only when the target inforesource is
                                    // in a personal fund and the current user has no read access
                                    // to it. In that case, only the concept's name or value is
                                    // shown.
                                    boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(childIR)
                                            && !ff.userHasReadAccessToIr(childIR, currUser);
                                    String pathToConceptHint =
                                            doNotShowFullPath ?
                                            " на понятие: '" +
                                            DataConverter.getConceptNameOrStringedValue(child) +
                                            "' (путь скрыт)" :
                                            " на понятие '" + childIR.getName() +
                                                    InforesourcePathes.getPathFromRoot(child, true) + "'";
                                    linkSymbol = uij.jtext("→", "ссылка в " +
                                            "инфоресурс '" + irPath + "'" + pathToConceptHint);
                                }
                                Json linkConcept;
                                // ссылки на вершины ИРУО требуют специальной обработки
                                linkConcept = isIruoRoot ? uij.jtext("Λ", "Язык ИРУО") :
                                        uij.jtext(getTranslation(child, outRelations[i]));
                                if (showCurrIcon && (
                                        currUser.is(ff.getInforesourceOwner(childIR)) ||
                                                "1".equals(currUser.getName()) ||
                                                ff.isInforesourceReadUser(childIR, currUser) ||
                                                ff.isInforesourceWriteUser(childIR, currUser))) {
                                    curr = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_view"),
                                            ui.params("cId", childId, "mcId",
                                                    ((IConceptInt) metaEnd).getId(), "rId", relToChildId));
                                }
                                // For outgoing links, the editor button is kept only while editing
                                // meta-information.
                                if (!isMetaEditing)
                                    showEditIcon = false;
                                if (showEditIcon)
                                    edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
                                            ui.params("cId", childId, "rId", relToChildId));

                                boolean hasGeneratedRelations = false;

                                if (showDeleteIcon) {
                                    IRelation[] generatedRelations = null;
                                    if (isMetaEditing) {
                                        generatedRelations = outRelations[i].getGeneratedRelations();
                                        hasGeneratedRelations = generatedRelations.length > 0;
                                    }
                                    if (hasGeneratedRelations)
                                        delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") + " "
                                                        + getGeneratedRelationsInfo(generatedRelations), true,
                                                ui.params("rDel", relToChildId, "cId", cId));
                                    else
                                        delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"), true,
                                                ui.params("rDel", relToChildId, "cId", cId));
                                }

                                // Only outgoing links that have generated relations get the info
                                // button. The "gen" flag marks this request.
                                if (!isLinkMode && hasGeneratedRelations)
                                    infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"),
                                            false, ui.params("rId", relToChildId, "cId", childId,
                                                    "gen", Boolean.TRUE.toString()));
                                // если это текстовое значения, то создаем кнопки перехода к другому режиму ее отображения
                                Json showAsText = null;
                                Json showAsStructure = null;
                                Json textRepresentation = null;
                                if (!isMetaEditing && hasLookupTables) {
                                    IConceptInt grammarConcept = getLookupTableGrammar(metaEnd);
                                    if (grammarConcept != null) {
                                        boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                                        // These are the same default-view rules as at the top of
                                        // the method, applied to the child. A child currently
                                        // shown structurally gets a "to text" button. A child
                                        // shown as text gets a "to structure" button plus its
                                        // synthesized text as an extra block.
                                        if (isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) == null ||
                                                (!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) != null)) {

                                            showAsText = uij.jiconButton("iwe-to-text",
                                                    "stxt", "show-text-view",
                                                    ui.params("cId", childId, "rId", relToChildId));
                                        } else if (!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) == null ||
                                                (isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) != null)) {
                                            showAsStructure = uij.jiconButton("iwe-to-struct",
                                                    "stct", "отобразить в структурном " +
                                                            "виде",
                                                    ui.params("cId", childId, "rId", relToChildId));
                                            textRepresentation = uij.jtext(synthesizeText(grammarConcept, metaEnd, child));
                                        }
                                    }
                                }
                                conceptInfo = uij.jsec(linkSymbol, uij.jspace(), linkConcept,
                                        conceptComment == null ? null : uij.jspace(), conceptComment,
                                        meta != null ? uij.jspace() : null, meta,
                                        uij.jspace(), spec, spec != null ? uij.jspace() : null,
                                        restr, restr != null ? uij.jspace() : null,
                                        uij.jsec("iwe-concept-buttons", null, curr, edit,
                                                delete, moveToTop, moveUp, moveDown, moveToBottom,
                                                showAsText, showAsStructure, infoIcon));
                                if (textRepresentation != null)
                                    conceptInfo = uij.jblocks(conceptInfo, textRepresentation);
                                // Setting outLink skips the generic row built below. The link's
                                // own layout is stored in result as is.
                                outLink = true;
                            } else {
                                // если это сейчас не «разворачиваемое отношение», то просто сохраняем то значение-вершину,
                                // которое получили
                                if (!unfoldedConceptsIds.contains(childId) || !checkLoopOrCycle(concept, child)) {
                                    // Full unfolding is offered only while the state holds at most
                                    // 1000 unfolded concepts. At 1001 or more, a disabled marker
                                    // with an explanatory hint is shown instead.
                                    conceptSymbol = isNonterminal ? isIruoRoot ?
                                            uij.jtext("☯", "корневая вершина " +
                                                    "информационного ресурса 'Язык для описания Информации " +
                                                    "Различных Уровней Общности'") :
                                            // Если уже развернуто слишком много понятий, то разворачивать нельзя
                                            currentState.getDirectSuccessor("развернутые понятия")
                                                    .getDirectSuccessors().length > 1000 ?
                                                    uij.jklass("iwe-concept-disabled", uij.jtext("►",
                                                            "полное раскрытие невозможно, так как " +
                                                                    "количество уже отображенных понятий " +
                                                                    "информационного ресурса превышает 1000")) :
                                                    uij.jlink("►", $$.$$("unfold_subgraph"), true,
                                                            ui.params("act", "ufld", "mode", "funf",
                                                                    "cId", childId, "rId", relToChildId)) :
                                            uij.jtext("◊", $$.$$("terminal_concept_text"));
                                    // если понятие терминальное, то не ссылку делаем, а сам текст;
                                    // ссылки на вершины ИРУО требуют специальной обработки
                                    conceptInfo = !isNonterminal ?
                                            uij.jtext(getTranslation(child, outRelations[i])) :
                                            isIruoRoot ? uij.jtext("Λ", "Язык ИРУО") :
                                                    uij.jlink(getTranslation(child, outRelations[i]), $$.$$("show_successors"),
                                                            ui.params("act", "ufld", "cId", childId, "rId", relToChildId));
                                    // Auto-generation info is looked up only for terminal children
                                    // outside link, read-only and meta-editing modes. See
                                    // showAutoGeneratedText.
                                    if (showAutoGeneratedText) {
                                        agen = findInAutoGenerated(child, relToChildId);
                                    }
                                } else {
                                    // Если добавить понятие в текущую версию понятия значит добавить цикл или ссылку
                                    // на
                                    // свое родительское понятие вглубь
                                    conceptSymbol = isNonterminal
                                            ? uij.jklass("iwe-concept-disabled", uij.jtext("►",
                                            $$.$$("unfolding_disabled")))
                                            : uij.jtext("◊", $$.$$("terminal_concept_text"));
                                    conceptInfo = uij.jklass("iwe-concept-disabled", uij.jtext(getTranslation(child, outRelations[i]),
                                            $$.$$("unfolding_disabled")));
                                    if (!isMetaEditing)
                                        showEditIcon = false;
                                    showCurrIcon = false;
                                }
                                IConcept originalConcept = child.getOriginalConcept();
                                if (originalConcept != null) {
                                    IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept
                                            .getInforesource();
                                    // A dependent clone from the same inforesource gets a short
                                    // hint with the in-resource path. A clone from another
                                    // inforesource gets the full inforesource path, with the
                                    // concept path hidden under the same personal-fund read rule
                                    // as for links.
                                    if (childIR.is(originalConceptIR)) {
                                        String pathToConcept =
                                                InforesourcePathes.getPathFromRoot(originalConcept, true);
                                        String linkStr = "'" + childIR.getName() + pathToConcept + "'";
                                        depCloneSymbol = uij.jtext("↕", $$.$$("dep_clone_of_concept_0", linkStr));
                                    } else {
                                        String hint;
                                        String linkStr;
                                        if (ConceptType.ROOT == originalConcept.getType()) {
                                            linkStr = "'" + getCachedInforesourceFullPath(originalConceptIR, true) + "'";
                                            hint = "зависимый клон корневого понятия инфоресурса " + linkStr;
                                        } else {
                                            boolean doNotShowFullPath = ff.isInforesourceInPersonalFund(originalConceptIR) &&
                                                    !ff.userHasReadAccessToIr(originalConceptIR,
                                                            ((IRunningServiceInt) runningService).getUser());
                                            String pathToConceptHint =
                                                    doNotShowFullPath ?
                                                            "(понятие: '" +
                                                                    DataConverter.getConceptNameOrStringedValue(originalConcept) +
                                                                    "', путь скрыт)" :
                                                            "(путь к понятию: '" + originalConceptIR.getName() +
                                                                    InforesourcePathes.getPathFromRoot(originalConcept, true)
                                                                    + "')";
                                            hint = "зависимый клон понятия из инфоресурса '" +
                                                    getCachedInforesourceFullPath(originalConceptIR, true) + "' " +
                                                    pathToConceptHint;
                                        }
                                        depCloneSymbol = uij.jtext("↕", hint);
                                    }
                                }
                                IConcept[] clonedConcepts = child.getClonedConcepts();
                                if (clonedConcepts.length > 0) {
                                    // Clones are counted in two ways: total clones, and distinct
                                    // inforesources they live in (ids collected into a set). For
                                    // example, three clones in two resources show "3 (… 2)".
                                    Set<Long> irSet = new HashSet<>();
                                    for (IConcept cc : clonedConcepts) {
                                        irSet.add(((IInforesourceInt) cc.getInforesource()).getId());
                                    }
                                    originalConceptSymbol = uij.jtext("✲", "число понятий " +
                                            "зависимых клонов - " + clonedConcepts.length + " (число " +
                                            "инфоресурсов - " + irSet.size() + ")");
                                }
                                IRelationInt[] relsFromSameIr = child.getIncomingRelations(true);
                                IRelationInt[] relsFromOtherIrs = getIncomingRelations(child, true);
                                IRelationInt[] incomingRelations = ArrayUtils.addAll(relsFromSameIr, relsFromOtherIrs);
                                // генерация символа множественности входящих отношений
                                if (incomingRelations.length > 1) {
                                    Set<Long> irSet = new HashSet<>();
                                    for (IRelation ir : incomingRelations)
                                        irSet.add(((IInforesourceInt) ir.getBegin().getInforesource()).getId());
                                    inRelationsSymbol = uij.jtext("⭃", "число входящих " +
                                            "отношений - " + incomingRelations.length + " (число " +
                                            "инфоресурсов - " + irSet.size() + ")");
                                }
                                // In link mode the state must hold "ссылка" → "режим" with at
                                // least one successor. Its first successor's value selects the
                                // mode compared below ("cntx", "frml", "trns").
                                String linkMode = "";
                                if (isLinkMode)
                                    linkMode = (String) currentState
                                            .getDirectSuccessor("ссылка")
                                            .getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
                                // The link-mode actions are tried in this order, and the first
                                // match wins: save link, save dependent clone (never for
                                // inforesource-language roots), add as context inforesource, set
                                // as formulas inforesource, set as translation inforesource. The
                                // last three apply only to inforesource roots. The last two also
                                // require a specific meta inforesource.
                                saveLink = isLinkMode && canSaveLinkToConcept(outRelations[i], metaRelation, linkMode,
                                        null);
                                if (saveLink)
                                    conceptInfo = generateSaveLinkForm(child, childType, conceptSymbol, null,
                                            inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptInfo,
                                            meta, outRelations[i], conceptComment, meta != null, null, null);
                                else if (isLinkMode && !isIruoRoot && canSaveDepClone(outRelations[i], metaRelation,
                                        linkMode, null)) {
                                    conceptInfo = generateSaveDepCloneForm(child, childType, conceptSymbol, null,
                                            inRelationsSymbol, originalConceptSymbol, depCloneSymbol, conceptInfo,
                                            meta, outRelations[i], conceptComment, meta != null, null, null);
                                    // Marking saveLink keeps the generic row below from replacing
                                    // the form built here.
                                    saveLink = true;
                                } else if (isLinkMode && "cntx".equals(linkMode) && childType == ConceptType.ROOT) {
                                    conceptInfo = uij.jform("fLnk", uij
                                            .jsec(conceptSymbol, conceptSymbol == null ? null : uij.jspace(),
                                                    inRelationsSymbol, inRelationsSymbol == null ? null : uij.jspace(),
                                                    originalConceptSymbol,
                                                    originalConceptSymbol == null ? null : uij.jspace(),
                                                    depCloneSymbol, depCloneSymbol == null ? null :
                                                            uij.jspace(),
                                                    conceptInfo, conceptComment == null ? null :
                                                            uij.jspace(),
                                                    conceptComment, meta == null ? null : uij.jspace(), meta,
                                                    uij.jspace(),
                                                    uij.jsec("iwe-concept-buttons", null, uij
                                                            .jiconButton("iwe-add-context",
                                                                    "seir",
                                                                    "добавить инфоресурс в конец " +
                                                                            "списка контекстных инфоресурсов",
                                                                    ui.params("mode", "cntx", "irid", childIR.getId()))
                                                    )));

                                    saveLink = true;
                                } else if (isLinkMode && "frml".equals(linkMode) && childType == ConceptType.ROOT
                                        && childIR.getMetaInforesource().is(formulasStructureIr)) {

                                    conceptInfo = uij.jform("fLnk", uij.jsec(
                                            conceptSymbol, conceptSymbol == null ? null :
                                                    uij.jspace(),
                                            inRelationsSymbol, inRelationsSymbol == null ? null :
                                                    uij.jspace(),
                                            originalConceptSymbol, originalConceptSymbol == null ? null :
                                                    uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null :
                                            uij.jspace(), conceptInfo, conceptComment == null ? null :
                                            uij.jspace(), conceptComment, meta == null ? null :
                                            uij.jspace(), meta, uij.jspace(),
                                            uij.jsec("iwe-concept-buttons", null, uij
                                                    .jiconButton("iwe-set-formulas", "seir",
                                                            "установить инфоресурс в качестве инфоресурса с формулами",
                                                            ui.params("mode", "frml", "irid", childIR.getId()))
                                            )));
                                    saveLink = true;

                                } else if (isLinkMode && "trns".equals(linkMode) && childType == ConceptType.ROOT
                                        && childIR.getMetaInforesource().is(langResStructureIr)) {

                                    conceptInfo = uij.jform("fLnk", uij.jsec(
                                            conceptSymbol, conceptSymbol == null ? null :
                                                    uij.jspace(),
                                            inRelationsSymbol, inRelationsSymbol == null ? null :
                                                    uij.jspace(),
                                            originalConceptSymbol, originalConceptSymbol == null ? null :
                                                    uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null :
                                            uij.jspace(), conceptInfo, conceptComment == null ? null :
                                            uij.jspace(), conceptComment, meta == null ? null :
                                            uij.jspace(), meta, uij.jspace(),
                                            uij.jsec("iwe-concept-buttons", null, uij
                                                    .jiconButton("iwe-set-lang-res",
                                                            "seir", $$.$$("translation_ir_select_make"),
                                                            ui.params("mode", "trns", "irid", childIR.getId()))
                                            )));
                                    saveLink = true;
                                }
                            }

                        }
                        // The generic row for ordinary children. This includes recursively
                        // unfolded ones, whose icons were turned off above.
                        if (!saveLink && !outLink) {
                            if (showCurrIcon) {
                                curr = uij.jiconButton("iwe-make-current", "cur", $$.$$("iwe_make_current_edit"),
                                        ui.params("cId", childId, "mcId", ((IConceptInt) metaEnd).getId(),
                                                "rId", relToChildId));
                            }

                            if (showEditIcon)
                                edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
                                        ui.params("cId", childId, "rId", relToChildId));

                            boolean hasGeneratedRelations = false;
                            boolean hasClonedConcepts = false;
                            IRelation[] generatedRelations = null;
                            IConcept[] clonedConcepts = null;

                            if (showDeleteIcon) {
                                boolean hasOnlyInRelFromSameIr;
                                boolean hasRelationsFromOtherIrs = false;
                                IRelation[] relsFromOtherIrs = null;

                                // Warnings about clones and relations from other inforesources are
                                // collected only for non-root children with at most one incoming
                                // relation from their own inforesource. Generated relations are
                                // collected only in meta-editing mode.
                                hasOnlyInRelFromSameIr = child.getIncomingRelations(true).length <= 1;
                                if (isMetaEditing) {
                                    generatedRelations = outRelations[i].getGeneratedRelations();
                                    hasGeneratedRelations = generatedRelations.length > 0;
                                }
                                if (hasOnlyInRelFromSameIr && ConceptType.ROOT != childType) {
                                    clonedConcepts = child.getClonedConcepts();
                                    hasClonedConcepts = clonedConcepts.length > 0;
                                    relsFromOtherIrs = getIncomingRelations(child, true);
                                    hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
                                }
                                // The warning text joins each applicable part with ". ", in a
                                // fixed order: clones, generated relations, relations from other
                                // inforesources.
                                if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs) {
                                    delete = uij.jiconButton("iwe-delete-with-warning", "del", $$.$$("iwe_delete") +
                                                    " " + (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) +
                                                    ". " : "") +
                                                    (hasGeneratedRelations ? getGeneratedRelationsInfo(
                                                            generatedRelations) + ". " : "") +
                                                    (hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(
                                                            relsFromOtherIrs) + ". " : ""),
                                            true, ui.params("rDel", relToChildId, "cId", cId));
                                } else
                                    delete = uij.jiconButton("iwe-delete", "del", $$.$$("iwe_delete"),
                                            true, ui.params("rDel", relToChildId, "cId", cId));
                            }

                            // Reuses the arrays fetched for the delete button when present.
                            // Otherwise it fetches them here, so generated relations are checked
                            // even outside meta-editing mode.
                            if (showInfoIcon) {
                                if (generatedRelations == null) {
                                    generatedRelations = outRelations[i].getGeneratedRelations();
                                    hasGeneratedRelations = generatedRelations.length > 0;
                                }
                                if (clonedConcepts == null) {
                                    clonedConcepts = child.getClonedConcepts();
                                    hasClonedConcepts = clonedConcepts.length > 0;
                                }
                                // The info button appears when there is anything extra to show:
                                // generated relations, clones, more than one incoming relation, or
                                // membership in the buffer.
                                if (hasGeneratedRelations || hasClonedConcepts || getIncomingRelations(child, false).length > 1 ||
                                        isConceptInBuffer)
                                    infoIcon = uij.jiconButton("iwe-info", "info", $$.$$("iwe_info"),
                                            false, ui.params("rId", relToChildId, "cId", childId));
                            }
                            // если является автосгенерированным, то показываем нужную информацию о понятии
                            Json autoGeneratedInfo = null;
                            if (agen != null) {
                                autoGeneratedInfo = uij.jklass("iwe-concept-subheader", uij.jtext(
                                        "(" + $$.$$("created_automatically") + " " +
                                                DataConverter.date2strNoMillisec(
                                                        (Date) agen.getDirectSuccessorByMeta("дата")
                                                                .getValue()) + ")"));
                            }
                            int index = i + (prevChildrenLinks == null ? 0 : 1);
                            result[index] = uij.jsec(conceptSymbol, conceptSymbol == null ? null :
                                            uij.jspace(), inRelationsSymbol, inRelationsSymbol == null ? null :
                                            uij.jspace(), originalConceptSymbol, originalConceptSymbol == null ? null :
                                            uij.jspace(), depCloneSymbol, depCloneSymbol == null ? null :
                                            uij.jspace(), conceptInfo, conceptComment == null ? null :
                                            uij.jspace(), conceptComment, meta != null ?
                                            uij.jspace() : null, meta, spec != null ? uij.jspace() : null, spec,
                                    restr != null ? uij.jspace() : null, restr,
                                    curr == null && edit == null && saveBlob == null &&
                                            delete == null && moveToTop == null && moveUp == null
                                            && moveDown == null && moveToBottom == null && infoIcon == null
                                            ? null : uij.jspace(),
                                    uij.jsec("iwe-concept-buttons", null, curr, edit, saveBlob,
                                            delete, moveToTop, moveUp, moveDown, moveToBottom,
                                            infoIcon), autoGeneratedInfo);
                            // The last-touched concept is highlighted. It is wrapped in an anchor
                            // so the page can scroll to it, unless scrolling is disabled. If that
                            // concept is itself unfolded here, it gets only the mouse-over class.
                            if (needMarkAsLastConcept(child, relToChildId) || isLastLinkedConceptAndRel(child,
                                    relToChildId)) {
                                if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                                    if (needsMouseOver)
                                        result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                                } else if (isDoNotScroll())
                                    result[index] = uij.jklass("iwe-last-concept", result[index]);
                                else
                                    result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                            } else if (needsMouseOver)
                                result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);

                        } else {
                            // Link rows and link-mode forms are stored as built, with the same
                            // last-concept and mouse-over wrapping as ordinary rows.
                            int index = i + (prevChildrenLinks == null ? 0 : 1);
                            // Если связь является исходящей, то отображаем на странице
                            // информацию о связи.
                            result[index] = conceptInfo;
                            if (needMarkAsLastConcept(child, relToChildId) || isLastLinkedConceptAndRel(child,
                                    relToChildId)) {
                                if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                                    if (needsMouseOver)
                                        result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                                } else if (isDoNotScroll())
                                    result[index] = uij.jklass("iwe-last-concept", result[index]);
                                else
                                    result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                            } else if (needsMouseOver)
                                result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                        }


                    } catch (StorageException ex) {
                        // A storage failure on one child replaces only that child's slot with an
                        // error entry. The loop then continues with the next child.
                        L.trace("При отображении child возникла ошибка: " + ex.toString());
                        int index = i + (prevChildrenLinks == null ? 0 : 1);
                        result[index] = uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_child_text")
                                , $$.$$("cannot_show_child_hint") + ": " + ex.getMessage()));
                    }
                }
                // Reached only when there are no children and no page links. An empty list becomes
                // a single "no successors" entry.
                if (result.length == 0) {
                    result = new Json[1];
                    result[0] = uij.jklass("iwe-concept-disabled",
                            uij.jtext($$.$$("iwe_no_successors")));
                }
            }
        } catch (StorageException ex) {
            // A storage failure outside the per-child loop discards any partial output. The method
            // then returns a single error entry.
            L.trace("При отображении concept-children возникла ошибка: " + ex.toString());
            result = new Json[1];
            result[0] = uij.jsec("iwe-error", null, uij.jtext($$.$$("cannot_show_children_text"),
                    $$.$$("cannot_show_children_hint") + ": " + ex.getMessage()));
        }
        return result;
    }
}

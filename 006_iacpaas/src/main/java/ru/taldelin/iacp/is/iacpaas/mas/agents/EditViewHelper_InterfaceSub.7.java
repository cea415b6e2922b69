package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {
    /**
     * Builds the "fLnk" form row for a concept shown while choosing a link target. It holds
     * specifier and restrictor controls and the save, subgraph-copy or dependent-clone buttons.
     * Which ones appear depends on the mode stored under "ссылка", on whether meta information is
     * being edited, and on the linked concept's type.
     */
    Json generateSaveLinkForm(IConceptInt linkedConcept, ConceptType linkedConceptType, Json conceptSymbol,
            Json foldAllChildren, Json inRelationsSymbol, Json originalConceptSymbol, Json depCloneSymbol,
            Json conceptNameOrValue, Json metaConcept, IRelationInt relation, Json conceptComment,
            boolean makeSpaceBeforeMeta, Json showAsText, Json showAsStructure) throws PlatformException {
        long relationId = relation.getId();
        // The mode is the value of the first direct successor of "режим" under "ссылка". The cast
        // requires a String. Both nodes and at least one successor must exist, or this line
        // throws.
        IConceptInt linkInfo = currentState.getDirectSuccessor("ссылка");
        String linkMode = (String) linkInfo
                .getDirectSuccessor("режим")
                .getDirectSuccessors()[0].getValue();
        IRelationInt metaRelationForLink = getMetaRelationForLink();
        // This assert runs only with -ea. The code below dereferences metaRelationForLink
        // unconditionally either way.
        assert metaRelationForLink != null;
        boolean isMetaEditing = isMetaEditing(metaRelationForLink);
        RelationSpecifierType metaRelationForLinkEndSp = metaRelationForLink.getEndSp();
        // Set-specifier uniqueness is checked only outside meta editing, and only for
        // NOT_EMPTY_SET or NOT_EMPTY_SET_MM. The alternatives check runs only in meta editing with
        // NOT_EMPTY_SET_ALTERNATIVES. Both "allowed" flags start true, so when a check does not
        // apply its buttons stay enabled.
        boolean checkForAllowBySetSp = !isMetaEditing &&
                (metaRelationForLinkEndSp == RelationSpecifierType.NOT_EMPTY_SET ||
                        metaRelationForLinkEndSp == RelationSpecifierType.NOT_EMPTY_SET_MM);
        boolean allowedBySetSp = true;
        boolean checkForallowByAltInMeta = isMetaEditing &&
                metaRelationForLinkEndSp == RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
        boolean allowedByAltInMeta = true;
        boolean isLinkedConceptTerminal = linkedConceptType == ConceptType.TERMINAL_VALUE
                || linkedConceptType == ConceptType.TERMINAL_SORT;
        IConceptInt parentConceptForLink = null;
        Json specSelect = null;
        Json linkRestr = null;
        Json newRestr = null;
        Json cloneRestr = null;
        Json noteForRestr = null;
        Json errorMsg = null;
        // All specifier and restrictor controls are built unless the mode is "depc" and there is
        // no "depc" node. When they are skipped, the controls stay null and the form leaves them
        // out together with their spacers.
        if (!"depc".equals(linkMode)
                || null != linkInfo.getDirectSuccessor("depc")) {
            IConcept errorMessage = linkInfo.getDirectSuccessorByMeta("сообщение об ошибке");
            String errorMessageStr = "";
            if (errorMessage != null) {
                errorMessageStr = (String) errorMessage.getValue();
            }
            String previousRelationSpecifierStr = null;
            boolean getPreviousRestrictors = false;
            boolean previousRefRestrictorValue = false;
            boolean previousNewRestrictorValue = false;
            boolean previousCloneRestrictorValue = false;
            IConceptInt linkedConceptInfo = linkInfo.getDirectSuccessor("линкуемое понятие");
            IConcept linkedC = null;
            long inRelationId = 0;
            if (linkedConceptInfo != null) {
                linkedC = linkedConceptInfo.getDirectSuccessorByMeta("Язык ИРУО");
                IConcept inRelationC = linkedConceptInfo.getDirectSuccessorByMeta("отношение");
                if (inRelationC != null) {
                    // The stored relation id must be a Long. A null value here throws during
                    // unboxing.
                    inRelationId = (long) inRelationC.getValue();
                }
            }
            // Previously entered values are restored only when an error message is stored and the
            // stored linked concept is this one. The stored relation must also match this
            // relation, or be absent, in which case inRelationId stays 0 and matches any relation.
            // Once restored, these values win over anything in the buffer, because every buffer
            // read below is guarded by !getPreviousRestrictors.
            if (errorMessage != null && linkedC != null && linkedC.is(linkedConcept) &&
                    (inRelationId == relationId || inRelationId == 0)) {
                //достаем предыдущие ошибочные ограничители-спецификаторы, если они заданы
                IConcept previousRelationSpecifier = linkInfo.getDirectSuccessorByMeta("спецификатор");
                if (previousRelationSpecifier != null) {
                    previousRelationSpecifierStr = (String) previousRelationSpecifier.getValue();
                }
                IConcept previousRelationRefRestrictor = linkInfo
                        .getDirectSuccessorByMeta("ограничитель ссылка");
                if (previousRelationRefRestrictor != null) {
                    // The restrictor flags are stored as Booleans. A null value throws during
                    // unboxing, as in the buffer reads below.
                    previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();
                }
                IConcept previousRelationNewRestrictor = linkInfo
                        .getDirectSuccessorByMeta("ограничитель новый");
                if (previousRelationNewRestrictor != null) {
                    previousNewRestrictorValue = (boolean) previousRelationNewRestrictor.getValue();
                }
                IConcept previousRelationCloneRestrictor = linkInfo
                        .getDirectSuccessorByMeta("ограничитель клон");
                if (previousRelationCloneRestrictor != null) {
                    previousCloneRestrictorValue = (boolean) previousRelationCloneRestrictor.getValue();
                }
                getPreviousRestrictors = true;
                // The error text is appended directly after the localized "Ошибка" prefix, with
                // nothing in between.
                errorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessageStr));
            }
            if (isMetaEditing) {
                // Buffer presence alone decides the default check states below, even if no buffer
                // info element is found.
                boolean isLinkedConceptInBuffer = getFromBuffer(linkedConcept) != null;
                IConceptInt bufferInfoElement = null;
                if (isLinkedConceptInBuffer) {
                    bufferInfoElement = getBufferConceptInfo(linkedConcept);
                }
                // Inside meta editing, a target-information concept is given the fixed LINK_ONLY
                // setup unless the mode is "sbnc" or "depc". Meta-information concepts, and target
                // concepts in those two modes, go to the type-specific branch.
                if (!linkedConcept.isMetaInformation() && !ParamChecker.equalsToSome(linkMode,
                        "sbnc",
                        "depc")) {
                    //ссылка из метаинформации на понятие целевой информации
                    if (!getPreviousRestrictors &&
                            bufferInfoElement != null) {
                        IConceptInt previousRelationSpecifier = bufferInfoElement
                                .getDirectSuccessorByMeta("спецификатор");
                        if (previousRelationSpecifier != null) {
                            previousRelationSpecifierStr = (String) previousRelationSpecifier.getValue();
                        }
                    }
                    //для альтернативы предлагается только каждый второй из первых двух спецификаторов
                    boolean isList = metaRelationForLinkEndSp != RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
                    int step = isList ? 1 : 2;
                    List<Json> specifierOptions = new ArrayList<>();
                    // Options come from the first two RelationSpecifierType constants in
                    // declaration order. With step 1 the loop offers indices 0 and 1; with step 2
                    // it offers index 0 only. Reordering that enum changes what is offered here.
                    for (int i = 0; i < 2; i += step) {
                        String relSpecStr = RelationSpecifierType.values()[i].toString();
                        specifierOptions.add(uij.jklass("iwe-option",
                                uij.joption(relSpecStr, relSpecStr, RelationSpecifierType.values()[i].prompt(),
                                        previousRelationSpecifierStr != null
                                                && previousRelationSpecifierStr.equals(relSpecStr))));
                    }
                    if (checkForallowByAltInMeta) {
                        parentConceptForLink = linkInfo.getSingleLinkedSuccessorByPath("понятие-предок");
                        allowedByAltInMeta = isAllowedByAltInMeta(linkedConcept, parentConceptForLink);
                    }
                    // When the alternatives check fails, the select is built from COPY alone
                    // instead of the option list.
                    if (allowedByAltInMeta) {
                        specSelect = uij.jselect("relation_specifier",
                                specifierOptions.toArray(new Json[specifierOptions.size()]));
                    } else {
                        specSelect = uij.jselect("relation_specifier", "", true,
                                new String[]{RelationSpecifierType.COPY.toString()});
                    }
                    // A link from meta information to target information allows LINK_ONLY only. It
                    // is forced on and the other two are forced off, and all three checkboxes are
                    // locked.
                    linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), true, true,
                            "Снять невозможно: при ссылке из метаинформации на понятие из целевой информации допустим только ограничитель '" +
                                    RelationRestrictorType.LINK_ONLY.toHumanString() + "'");
                    newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true,
                            "Установить невозможно: при ссылке из метаинформации на понятие из целевой информации допустим только ограничитель '" +
                                    RelationRestrictorType.LINK_ONLY.toHumanString() + "'");
                    cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true,
                            "Установить невозможно: при ссылке из метаинформации на понятие из целевой информации допустим только ограничитель '" +
                                    RelationRestrictorType.LINK_ONLY.toHumanString() + "'");
                } else {
                    // For the IRUO root the specifier select is built only in "link" mode. In any
                    // other mode specSelect stays null.
                    boolean linkedConceptIsIruoRoot = linkedConcept.is(iruoRootId);
                    if (!linkedConceptIsIruoRoot || "link".equals(linkMode)) {
                        if (!getPreviousRestrictors &&
                                bufferInfoElement != null) {
                            IConceptInt previousRelationSpecifier = bufferInfoElement
                                    .getDirectSuccessorByMeta("спецификатор");
                            if (previousRelationSpecifier != null) {
                                previousRelationSpecifierStr = (String) previousRelationSpecifier.getValue();
                            }
                        }
                        if (checkForallowByAltInMeta) {
                            parentConceptForLink = linkInfo.getSingleLinkedSuccessorByPath("понятие-предок");
                            allowedByAltInMeta = isAllowedByAltInMeta(linkedConcept, parentConceptForLink);
                        }
                        if (allowedByAltInMeta) {
                            specSelect = uij.jselect("relation_specifier", getNeededStringedRelSpecs(linkedConceptType,
                                    metaRelationForLinkEndSp,
                                    previousRelationSpecifierStr,
                                    linkedConceptIsIruoRoot));
                        } else {
                            specSelect = uij.jselect("relation_specifier", null,
                                    !"sbnc".equals(linkMode) || isLinkedConceptTerminal,
                                    getNeededStringedRelSpecs(linkedConceptType,
                                            metaRelationForLinkEndSp,
                                            previousRelationSpecifierStr,
                                            linkedConceptIsIruoRoot));
                        }
                    }
                    // Restrictor checkboxes are locked only when the alternatives check failed and
                    // the mode is not "sbnc". The TERMINAL_SORT and TERMINAL_VALUE branches lock
                    // on the alternatives check alone.
                    boolean isRestrDisaled = !allowedByAltInMeta && !"sbnc".equals(linkMode);
                    switch (linkedConceptType) {
                        case ROOT:
                        case NONTERMINAL:
                            if (!linkedConceptIsIruoRoot) {
                                if (!getPreviousRestrictors &&
                                        bufferInfoElement != null) {
                                    IConcept previousRelationRefRestrictor = bufferInfoElement
                                            .getDirectSuccessorByMeta("ограничитель ссылка");
                                    if (previousRelationRefRestrictor != null) {
                                        previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();
                                    }
                                    IConcept previousRelationNewRestrictor = bufferInfoElement
                                            .getDirectSuccessorByMeta("ограничитель новый");
                                    if (previousRelationNewRestrictor != null) {
                                        previousNewRestrictorValue = (boolean) previousRelationNewRestrictor
                                                .getValue();
                                    }
                                    IConcept previousRelationCloneRestrictor = bufferInfoElement
                                            .getDirectSuccessorByMeta("ограничитель клон");
                                    if (previousRelationCloneRestrictor != null) {
                                        previousCloneRestrictorValue = (boolean) previousRelationCloneRestrictor
                                                .getValue();
                                    }
                                }
                                // Default check state: with no restored error values and the
                                // concept not in the buffer, LINK_ONLY and NEW_ONLY start checked
                                // and CLONE_ONLY starts unchecked. Otherwise the stored flags
                                // decide, and a flag that was never stored counts as false.
                                linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
                                        (!getPreviousRestrictors && !isLinkedConceptInBuffer)
                                                || previousRefRestrictorValue,
                                        isRestrDisaled, RelationRestrictorType.LINK_ONLY.prompt());
                                newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
                                        (!getPreviousRestrictors && !isLinkedConceptInBuffer)
                                                || previousNewRestrictorValue,
                                        isRestrDisaled, RelationRestrictorType.NEW_ONLY.prompt());
                                cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
                                        (getPreviousRestrictors || isLinkedConceptInBuffer)
                                                && previousCloneRestrictorValue,
                                        isRestrDisaled, RelationRestrictorType.CLONE_ONLY.prompt());
                                // The rules note is shown only while the checkboxes can be edited.
                                if (!isRestrDisaled) {
                                    noteForRestr = uij.jklass("iwe-error", uij.jtext("\uD83D\uDDA2",
                                            "1. При выборе спецификатора " + RelationSpecifierType
                                                    .NOT_EMPTY_SEQ + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM +
                                                    " только ограничитель '" + RelationRestrictorType.NEW_ONLY +
                                                    "' должен быть установлен (остальные должны быть сняты). \n" +
                                                    "2. При выборе спецификатора " + RelationSpecifierType.COPY
                                                    + " или " + RelationSpecifierType.COPY_MM +
                                                    " ограничитель '" + RelationRestrictorType.CLONE_ONLY +
                                                    "' должен быть снят. \n" +
                                                    "3. При выборе спецификатора " + RelationSpecifierType.PROXY +
                                                    " все ограничители должны быть сняты."));
                                }
                            } else {
                                // For the IRUO root, restrictor controls appear only in "link"
                                // mode. NEW_ONLY and CLONE_ONLY are then locked off, and only
                                // LINK_ONLY can be changed. In other modes all three stay null.
                                if ("link".equals(linkMode)) {
                                    if (!getPreviousRestrictors && bufferInfoElement != null) {
                                        IConcept previousRelationRefRestrictor = bufferInfoElement
                                                .getDirectSuccessorByMeta("ограничитель ссылка");
                                        if (previousRelationRefRestrictor != null) {
                                            previousRefRestrictorValue = (boolean) previousRelationRefRestrictor
                                                    .getValue();
                                        }
                                    }
                                    linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
                                            (!getPreviousRestrictors && !isLinkedConceptInBuffer)
                                                    || previousRefRestrictorValue,
                                            !allowedByAltInMeta, RelationRestrictorType.LINK_ONLY.prompt());
                                    newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
                                            false,
                                            true,
                                            "Установить невозможно: при ссылке на начальное понятие инфоресурса 'Язык ИРУО' допустим либо только ограничитель '" +
                                                    RelationRestrictorType.LINK_ONLY.toHumanString() + "', либо " +
                                                    "спецификатор '" + RelationSpecifierType.PROXY.toHumanString() +
                                                    "' (при этом ограничитель '" +
                                                    RelationRestrictorType.LINK_ONLY.toHumanString() +
                                                    "' должен быть снят");
                                    cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
                                            false,
                                            true,
                                            "Установить невозможно: при ссылке на начальное понятие инфоресурса 'Язык ИРУО' допустим либо только ограничитель '" +
                                                    RelationRestrictorType.LINK_ONLY.toHumanString() + "', либо " +
                                                    "спецификатор '" + RelationSpecifierType.PROXY.toHumanString() +
                                                    "' (при этом ограничитель '" +
                                                    RelationRestrictorType.LINK_ONLY.toHumanString() +
                                                    "' должен быть снят");
                                }
                            }
                            break;
                        case TERMINAL_SORT:
                            if (!getPreviousRestrictors && bufferInfoElement != null) {
                                IConcept previousRelationRefRestrictor = bufferInfoElement
                                        .getDirectSuccessorByMeta("ограничитель ссылка");
                                if (previousRelationRefRestrictor != null) {
                                    previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();
                                }
                                IConcept previousRelationNewRestrictor = bufferInfoElement
                                        .getDirectSuccessorByMeta("ограничитель новый");
                                if (previousRelationNewRestrictor != null) {
                                    previousNewRestrictorValue = (boolean) previousRelationNewRestrictor.getValue();
                                }
                                IConcept previousRelationCloneRestrictor = bufferInfoElement
                                        .getDirectSuccessorByMeta("ограничитель клон");
                                if (previousRelationCloneRestrictor != null) {
                                    previousCloneRestrictorValue = (boolean) previousRelationCloneRestrictor.getValue();
                                }
                            }
                            linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
                                    (!getPreviousRestrictors && !isLinkedConceptInBuffer) || previousRefRestrictorValue,
                                    !allowedByAltInMeta, RelationRestrictorType.LINK_ONLY.prompt());
                            newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
                                    (!getPreviousRestrictors && !isLinkedConceptInBuffer) || previousNewRestrictorValue,
                                    !allowedByAltInMeta, RelationRestrictorType.NEW_ONLY.prompt());
                            // In this branch CLONE_ONLY defaults to checked in the same way as
                            // LINK_ONLY and NEW_ONLY, unlike the ROOT/NONTERMINAL branch, where it
                            // starts unchecked.
                            cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
                                    (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                                            previousCloneRestrictorValue,
                                    !allowedByAltInMeta, RelationRestrictorType.CLONE_ONLY.prompt());
                            // The note is tied to the alternatives check only, matching how these
                            // checkboxes are locked.
                            if (allowedByAltInMeta) {
                                noteForRestr = uij.jklass("iwe-error", uij.jtext("\uD83D\uDDA2",
                                        "При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ +
                                                " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM +
                                                " только ограничитель '" + RelationRestrictorType.NEW_ONLY +
                                                "' должен быть установлен (остальные должны быть сняты). " +
                                                "Сорт понятия при этом должен быть '" + ValueType.INTEGER
                                                .toHumanString() + "' (остальные сорта недопустимы)."));
                            }
                            break;
                        case TERMINAL_VALUE:
                            if (!getPreviousRestrictors && bufferInfoElement != null) {
                                IConcept previousRelationRefRestrictor = bufferInfoElement
                                        .getDirectSuccessorByMeta("ограничитель ссылка");
                                if (previousRelationRefRestrictor != null) {
                                    previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();
                                }
                                IConcept previousRelationNewRestrictor = bufferInfoElement
                                        .getDirectSuccessorByMeta("ограничитель новый");
                                if (previousRelationNewRestrictor != null) {
                                    previousNewRestrictorValue = (boolean) previousRelationNewRestrictor.getValue();
                                }
                            }
                            linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
                                    (!getPreviousRestrictors && !isLinkedConceptInBuffer) || previousRefRestrictorValue,
                                    !allowedByAltInMeta, RelationRestrictorType.LINK_ONLY.prompt());
                            newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
                                    (!getPreviousRestrictors && !isLinkedConceptInBuffer) || previousNewRestrictorValue,
                                    !allowedByAltInMeta, RelationRestrictorType.NEW_ONLY.prompt());
                            // TERMINAL_VALUE never gets CLONE_ONLY: it is locked off, and no clone
                            // flag is read from the buffer above.
                            cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true,
                                    "Установить невозможно, поскольку для понятия типа '" + ConceptType.TERMINAL_VALUE +
                                            "' допустимы только ограничители '" +
                                            RelationRestrictorType.LINK_ONLY.toHumanString() + "', '" +
                                            RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" +
                                            RelationRestrictorType.LINK_NEW.toHumanString() + "'");
                            break;
                        // Other concept types get no restrictor controls; all three stay null.
                        default:
                            break;
                    }
                }
            }
        }
        // Read here only if neither meta branch already read it. Both the set check and the cId
        // parameter of every enabled button need it.
        if (parentConceptForLink == null) {
            parentConceptForLink = linkInfo.getSingleLinkedSuccessorByPath("понятие-предок");
        }
        if (checkForAllowBySetSp) {
            allowedBySetSp = isAllowedBySetSp(linkedConcept, parentConceptForLink, metaRelationForLink);
        }
        Json copySubgraphShortIcon = null;
        Json copySubgraphFullIcon = null;
        Json noteForCopySubNetwork = null;
        // Subgraph copy buttons appear only in "sbnc" mode and never for the IRUO root.
        if ("sbnc".equals(linkMode) &&
                !linkedConcept.is(iruoRootId)) {
            // The buttons are disabled only for terminal concepts that fail a check. Non-terminal
            // concepts that fail still get enabled buttons plus a note that the copied root will
            // be renamed. The message picks the alternatives wording when allowedByAltInMeta is
            // false; otherwise the failure came from the set check.
            if (!(allowedByAltInMeta && allowedBySetSp) && isLinkedConceptTerminal) {
                copySubgraphShortIcon = uij.jseq("iwe-icon-button-disabled", null,
                        uij.jiconButtonDisabled("iwe-save-subnetwork-clone-short",
                                "Невозможно склонировать подсеть, начиная с понятия '" + linkedConcept +
                                        "' от понятия '" + parentConceptForLink +
                                        (
                                                allowedByAltInMeta ?
                                                        "', поскольку среди его потомков, созданных по метаотношению со спецификатором '" +
                                                                metaRelationForLinkEndSp.toHumanString() + "' уже существует понятие с таким именем или значением" :
                                                        "', поскольку среди его потомков, состоящих в наборе типа 'АЛЬТЕРНАТИВА', уже существует понятие с таким именем или значением"
                                        )
                        ));
                copySubgraphFullIcon = uij.jseq("iwe-icon-button-disabled", null,
                        uij.jiconButtonDisabled("iwe-save-subnetwork-clone-full",
                                "Невозможно склонировать подсеть, начиная с понятия '" + linkedConcept +
                                        "' от понятия '" + parentConceptForLink +
                                        (
                                                allowedByAltInMeta ?
                                                        "', поскольку среди его потомков, созданных по метаотношению со спецификатором '" +
                                                                metaRelationForLinkEndSp.toHumanString() + "' уже существует понятие с таким именем или значением" :
                                                        "', поскольку среди его потомков, состоящих в наборе типа 'АЛЬТЕРНАТИВА', уже существует понятие с таким именем или значением"
                                        )
                        ));
            } else {
                // Both copy buttons send the same "sgen" action and parameters, differing only in
                // csmd ("short" or "full").
                copySubgraphShortIcon = uij.jiconButton("iwe-save-subnetwork-clone-short", "sgen",
                        $$.$$("copy_subgraph_short"),
                        ui.params("lnkC", linkedConcept.getId(), "cId", parentConceptForLink.getId(),
                                "mcId", linkInfo.getSingleLinkedSuccessorByPath("метапонятие-предок").getId(),
                                "mrId", metaRelationForLink.getId(),
                                "rId", relationId,
                                "csmd", "short")
                );
                copySubgraphFullIcon = uij.jiconButton("iwe-save-subnetwork-clone-full", "sgen",
                        $$.$$("copy_subgraph_full"),
                        ui.params("lnkC", linkedConcept.getId(), "cId", parentConceptForLink.getId(),
                                "mcId", linkInfo.getSingleLinkedSuccessorByPath("метапонятие-предок").getId(),
                                "mrId", metaRelationForLink.getId(),
                                "rId", relationId,
                                "csmd", "full")
                );
                // Shown only when a check failed. Here the copy still proceeds, and the copied
                // root gets a unique name.
                if (!(allowedByAltInMeta && allowedBySetSp)) {
                    noteForCopySubNetwork = uij.jklass("iwe-error", uij.jtext("\uD83D\uDDA2 ", "Имя корневого " +
                            "понятия скопированного подграфа будет автоматически изменено на уникальное (если " +
                            "корневое понятие копируемого подграфа является зависимым клоном, то корневое понятие " +
                            "скопированного подграфа не будет зависимым клоном)"));
                }
            }
        }
        // Each optional element is followed by a spacer only when it is present, so absent
        // elements leave no gaps. The comment is the exception: its spacer comes before it.
        // errorMsg, if set, is passed alongside the section rather than inside it.
        return uij.jform("fLnk", uij.jsec(
                conceptSymbol,
                (conceptSymbol == null) ? null : uij.jspace(),
                foldAllChildren,
                (foldAllChildren == null) ? null : uij.jspace(),
                inRelationsSymbol,
                (inRelationsSymbol == null) ? null : uij.jspace(),
                originalConceptSymbol,
                (originalConceptSymbol == null) ? null : uij.jspace(),
                depCloneSymbol,
                (depCloneSymbol == null) ? null : uij.jspace(),
                conceptNameOrValue,
                (conceptComment == null) ? null : uij.jspace(),
                conceptComment,
                (metaConcept != null && makeSpaceBeforeMeta) ? uij.jspace() : null,
                metaConcept,
                uij.jspace(),
                uij.jsec("iwe-concept-buttons",
                        null,
                        specSelect,
                        (specSelect == null) ? null : uij.jspace(),
                        linkRestr,
                        (linkRestr == null) ? null : uij.jspace(),
                        newRestr,
                        (newRestr == null) ? null : uij.jspace(),
                        cloneRestr,
                        noteForRestr,
                        (noteForRestr == null) ? null : uij.jspace(),
                        "link".equals(linkMode) ?
                                (allowedByAltInMeta && allowedBySetSp) ?
                                        uij.jiconButton("iwe-save-link", "sgen", $$.$$("save_link"),
                                                ui.params("lnkC", linkedConcept.getId(), "cId",
                                                        parentConceptForLink.getId(),
                                                        "mcId", linkInfo.getSingleLinkedSuccessorByPath(
                                                                "метапонятие-предок")
                                                                .getId(),
                                                        "mrId", metaRelationForLink.getId(),
                                                        "rId", relationId)
                                        )
                                        : uij.jseq("iwe-icon-button-disabled", null,
                                        uij.jiconButtonDisabled("iwe-save-link", "Невозможно " +
                                                "сделать ссылку на понятие '" + linkedConcept + "' от " +
                                                "понятия '" + parentConceptForLink +
                                                (
                                                        allowedByAltInMeta ?
                                                                "', поскольку среди его потомков, созданных по метаотношению со спецификатором '" +
                                                                        metaRelationForLinkEndSp.toHumanString() + "' уже существует понятие с таким именем или значением" :
                                                                "', поскольку среди его потомков, состоящих в наборе типа 'АЛЬТЕРНАТИВА', уже существует понятие с таким именем или значением"
                                                )
                                        ))
                        : null,
                        copySubgraphShortIcon,
                        copySubgraphFullIcon,
                        noteForCopySubNetwork,
                        "depc".equals(linkMode) && !linkedConcept.is(iruoRootId) ?
                                (allowedByAltInMeta && allowedBySetSp) ?
                                        uij.jiconButton("iwe-save-dep-clone", "scln",
                                                (ConceptType.TERMINAL_VALUE != linkedConceptType ?
                                                        "выбрать данное понятие для зависимого клонирования его имени"
                                                        : "выбрать данное понятие для зависимого клонирования его значения"),
                                                ui.params("lnkC", linkedConcept.getId(), "cId",
                                                        parentConceptForLink.getId(),
                                                        "mcId", linkInfo.getSingleLinkedSuccessorByPath(
                                                                "метапонятие-предок")
                                                                .getId(),
                                                        "mrId", metaRelationForLink.getId(),
                                                        "rId", relationId)
                                        ) :
                                        uij.jseq("iwe-icon-button-disabled", null,
                                                uij.jiconButtonDisabled("iwe-save-dep-clone", "Невозможно " +
                                                        "выбрать понятие '" + linkedConcept +
                                                        "' для зависимого клонирования его " +
                                                        (ConceptType.TERMINAL_VALUE != linkedConceptType ?
                                                                "имени"
                                                                : "значения") +
                                                        "', поскольку среди потомков понятия '" +
                                                        parentConceptForLink +
                                                        (
                                                                allowedByAltInMeta ?
                                                                        "', созданных по метаотношению со спецификатором '" +
                                                                                metaRelationForLinkEndSp.toHumanString() + "' уже существует понятие с таким именем или значением" :
                                                                        "', состоящих в наборе типа 'АЛЬТЕРНАТИВА', уже существует понятие с таким именем или значением"
                                                        )
                                                ))
                                : null,
                        showAsText,
                        showAsStructure
                )
        ), errorMsg);
    }

}

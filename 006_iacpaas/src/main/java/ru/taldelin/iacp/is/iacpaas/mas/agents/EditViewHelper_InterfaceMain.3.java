package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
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
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.IweCredentials;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Renders the successors of a concept as UI JSON for the editor and viewer screens. It handles
 * paging of large successor lists, the filtered fund navigation used in link mode, and the
 * per-child icons and hints.
 */
abstract class EditViewHelper_InterfaceMain extends EditViewHelper_InterfaceSub {

  public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceMain.class);

  /**
   * Returns one entry per shown outgoing relation, or null when the concept's children are not to
   * be shown here. When paging applies, slot 0 and the last slot hold the group navigation rows
   * and children sit at index i + 1. A StorageException for one child replaces only that child's
   * row. Any other StorageException replaces the whole array with a single error entry. An empty
   * result is never returned; it becomes a one-entry placeholder.
   */
  private Json[] generateChildren(IConceptInt concept, IConcept metaConcept, boolean isViewOnly, IweCredentials.Access prevAccess, IRelationInt relation) throws PlatformException {
    Json[] result;
    try {
      {
        // A relation id of 0 is the key used for a concept shown without an incoming relation. The
        // same convention is used for every ConceptsPair lookup below.
        long relId = 0;
        if (relation != null) {
          relId = relation.getId();
        }
        // && binds tighter than ||, so this reads as: terminal, OR (not link mode AND (other
        // inforesource OR not the first unfolded entry registered for this pair)). In link mode
        // only the terminal check applies.
        if (concept.isTerminal()
                || !isLinkMode && (!concept.getInforesource().is(currentConcept.getInforesource())
                || !findFirstInUnfolded(concept).is(hashedUnfolds.get(new ConceptsPair(concept.getId(), relId))))
                ) {
          return null;
        }
      }
      // With lookup tables, a concept may be shown as one synthesized text line instead of its
      // children. Text is chosen when the default view is text and the concept is not in the
      // structure list, or when the default view is structural and the concept is in the text
      // list.
      if (!concept.isMetaInformation() && hasLookupTables) {
        {
          IConceptInt grammarConcept = getLookupTableGrammar(metaConcept);

          if (grammarConcept != null) {
            boolean isDefaultViewStruct
                    = grammarConcept.getDirectSuccessor("структурный вид") != null;

            if ((!isDefaultViewStruct && findInStructRepresentationList(concept, relation == null ? 0 : relation.getId()) == null)
                    || (isDefaultViewStruct && findInTextRepresentationList(concept, relation == null ? 0 : relation.getId()) != null)) {
              return new Json[]{
                      uij.jtext(
                              synthesizeText(
                                      grammarConcept,
                                      metaConcept,
                                      concept))};
            }
          }
        }
      }
      {

        long outRelationsLength = concept.getOutcomingRelationsAmount();

        Json prevChildrenLinks = null;
        Json nextChildrenLinks = null;
        Json otherChildrenLinksTop = null;
        Json otherChildrenLinksBottom = null;

        IRelationInt[] outRelations;
        // More than 100 outgoing relations are split into pages of 100. An unfold entry for
        // (concept, relation id or 0) must exist here, because its result is dereferenced without
        // a null check.
        if (outRelationsLength > 100) {
          IConceptInt groupNumberC = hashedUnfolds.get(new ConceptsPair(concept.getId(), relation == null ? 0 : relation.getId())).getDirectSuccessorByMeta("группа");
          int groupNumber = 1;
          if (null != groupNumberC) {
            // The group number is stored as a Long and is 1-based. If the "группа" successor is
            // missing, the first group is shown.
            groupNumber = ((Long) groupNumberC.getValue()).intValue();
          }
          if (groupNumber > 1) {
            // создаём ссылку на предыдущую группу
            prevChildrenLinks = uij.jsec(
                    "iwe-inline-form",
                    null,
                    insertSpaces(
                            getChildrenGroupLinksList(
                                    groupNumber, concept, relation == null ? 0 : relation.getId(), true)));
          }

          // This is the number of pages. For example, 250 relations give ceil(2.5) = 3 groups, so
          // the next link is shown for groups 1 and 2 only.
          int maxGroupNumber = Double.valueOf(Math.ceil(outRelationsLength / 100.0)).intValue();

          if (groupNumber < maxGroupNumber) {
            // создаём ссылку на следующую группу
            nextChildrenLinks = uij.jsec(
                    "iwe-inline-form",
                    null,
                    insertSpaces(
                            getChildrenGroupLinksList(
                                    groupNumber, concept, relation == null ? 0 : relation.getId(), false)));

          }
          otherChildrenLinksTop = uij.jsec(
                  uij.jtext(
                          $$.$$("iwe_successors") + ":"),
                  uij.jspace(),
                  prevChildrenLinks,
                  prevChildrenLinks != null ? uij.jspace() : null,
                  uij.jklass(
                          "iwe-bold",
                          uij.jtext(
                                  makeGroupRepresentation(groupNumber, concept))),
                  nextChildrenLinks != null ? uij.jspace() : null,
                  nextChildrenLinks);
          // The bottom navigation row is a copy so that the same Json node is not placed twice in
          // the result.
          otherChildrenLinksBottom = otherChildrenLinksTop.dup();

          // This is a zero-based offset of the page. For group 3 of 250, the start is 200 and 100
          // * 3 = 300 > 250, so the amount becomes 250 - 200 = 50.
          int startOutRelNumber = 100 * (groupNumber - 1);
          long outRelAmount = 100;
          if (100 * groupNumber > outRelationsLength) {
            outRelAmount = outRelationsLength - startOutRelNumber;
          }
          outRelations = concept.getOutcomingRelationsRange(startOutRelNumber, outRelAmount);
        } else {
          outRelations = concept.getOutcomingRelations();
        }

        // In link mode the list is narrowed to fund navigation: partitions under the fund root,
        // folders under a partition, and folders or inforesource roots under a folder or the
        // personal fund. The result replaces outRelations entirely, so it no longer matches the
        // paged range.
        if (isLinkMode) {
          if (concept.is(fundRoot)) {
            IInforesource[] allGeneratedIrs = new IInforesource[0];
            boolean reduceIrs = false;

            if (isEnforceEditMode()) {


              List<IRelationInt> outRelsToPartitions = new ArrayList<IRelationInt>();
              for (IRelationInt outRel : outRelations) {
                if (partitionMetaConcept.is(outRel.getMetaRelationEnd())) {
                  if (reduceIrs) {
                    if (!checkIrsInSection(
                            outRel.getEnd().getName(),
                            allGeneratedIrs)) {
                      continue;
                    }
                  }
                  outRelsToPartitions.add(outRel);
                }
              }
              // The buffer relation comes from the local root, not from this concept, and is put
              // first in the list. If it is absent, nothing is inserted.
              IRelationInt relToBuffer
                      = ((IConceptInt) local.generateFromRoot())
                      .getOutcomingRelation("\uD83D\uDCCB");
              if (relToBuffer != null) {
                outRelsToPartitions.add(0, relToBuffer);
              }
              outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
            } else {
              List<IRelationInt> outRelsToPartitions = new ArrayList<IRelationInt>();
              // Outside enforced edit mode only three partitions are offered, in this order: the
              // partition of the processed inforesource, then the two fixed ones. The current
              // partition is skipped when it equals a fixed one, so no partition appears twice.
              // Names with no matching outgoing relation are dropped.
              String currentPartitionName = Pathes.split(getCachedInforesourceFullPath(processedInforesource, false))[0];
              List<String> partitionNames = new ArrayList<>();
              if (!"Проблемно-независимая предметная область".equals(currentPartitionName)
                      && !"Платформа IACPaaS".equals(currentPartitionName)) {
                if (!reduceIrs
                        || checkIrsInSection(
                        currentPartitionName,
                        allGeneratedIrs)) {
                  partitionNames.add(currentPartitionName);
                }
              }
              if (!reduceIrs
                      || checkIrsInSection(
                      "Проблемно-независимая предметная область",
                      allGeneratedIrs)) {
                partitionNames.add("Проблемно-независимая предметная область");
              }
              if (!reduceIrs
                      || checkIrsInSection(
                      "Платформа IACPaaS",
                      allGeneratedIrs)) {
                partitionNames.add("Платформа IACPaaS");
              }
              for (String partitionName : partitionNames) {
                IRelationInt relToPartition
                        = concept.getOutcomingRelation(partitionName);
                if (relToPartition != null) {
                  outRelsToPartitions.add(relToPartition);
                }
              }
              IRelationInt relToBuffer
                      = ((IConceptInt) local.generateFromRoot())
                      .getOutcomingRelation("\uD83D\uDCCB");
              if (relToBuffer != null) {
                outRelsToPartitions.add(0, relToBuffer);
              }
              outRelations = outRelsToPartitions.toArray(new IRelationInt[outRelsToPartitions.size()]);
            }
          } else if (metaConcept.is(partitionMetaConcept)) {
            List<IRelationInt> outRelsToFolders = new ArrayList<IRelationInt>();
            for (IRelationInt outRel : outRelations) {
              if (folderMetaConcept.is(outRel.getMetaRelationEnd())) {
                IInforesource[] allGeneratedIrs = new IInforesource[0];
                boolean reduceIrs = false;

                if (reduceIrs) {
                  if (!checkIrsInFolder(
                          outRel.getEnd(),
                          allGeneratedIrs)) {
                    continue;
                  }
                }
                outRelsToFolders.add(outRel);
              }
            }
            outRelations = outRelsToFolders.toArray(new IRelationInt[outRelsToFolders.size()]);
          } else if (metaConcept.is(folderMetaConcept) || metaConcept.is(myFundMetaConcept)) {
            List<IRelationInt> outRels = new ArrayList<IRelationInt>();
            for (IRelationInt outRel : outRelations) {
              // Under a folder or the personal fund, both subfolders and inforesource roots
              // (relations whose meta end is the IRUO root) are listed.
              if (outRel.getMetaRelationEnd().is(folderMetaConcept) || outRel.getMetaRelationEnd().is(iruoRootId)) {
                IInforesource[] allGeneratedIrs = new IInforesource[0];
                boolean reduceIrs = false;

                if (reduceIrs) {
                  if (!checkIrInIrs(
                          outRel.getEnd().getInforesource(),
                          allGeneratedIrs)) {
                    continue;
                  }
                }
                outRels.add(outRel);
              }
            }
            if (metaConcept.is(myFundMetaConcept)) {
              IRelationInt relToBuffer
                      = ((IConceptInt) local.generateFromRoot())
                      .getOutcomingRelation("\uD83D\uDCCB");
              if (relToBuffer != null) {
                outRels.add(0, relToBuffer);
              }
            }
            outRelations = outRels.toArray(new IRelationInt[outRels.size()]);
          }
        }

        // The array length is fixed before the loop. The paging rows take the two extra slots,
        // which is why every child index below adds 1 when childGroupsShown is set.
        boolean childGroupsShown = false;
        if (otherChildrenLinksTop == null) {
          result = new Json[outRelations.length];
        } else {
          result = new Json[outRelations.length + 2];
          result[0] = otherChildrenLinksTop;
          result[outRelations.length + 1] = otherChildrenLinksBottom;
          childGroupsShown = true;
        }

        long cId = concept.getId();

        // The first and last ids come from all outgoing relations, not the current page. This way
        // the move buttons are hidden only at the real ends of the list. Both ids stay 0 when
        // there are no relations.
        long firstOutRelationId = 0;
        long lastOutRelationId = 0;
        {
          IRelationInt[] allOutRelations = concept.getOutcomingRelations();
          if (allOutRelations.length > 0) {
            firstOutRelationId = allOutRelations[0].getId();
            lastOutRelationId = allOutRelations[allOutRelations.length - 1].getId();
          }
        }

        FundFacet ff = IacpaasToolboxImpl.get().fund();

        for (int i = 0; i < outRelations.length; i++) {
          try {

            // Once the UI size limit is reached, the current slot gets an error entry and the loop
            // stops. The remaining child slots are left null.
            if (uij.jmaxUISizeReached()) {
              int index = i + (childGroupsShown ? 1 : 0);
              result[index] = uij.jsec(
                      "iwe-error",
                      null,
                      uij.jtext(
                              $$.$$("impossible_display_successors_text"),
                              $$.$$("impossible_display_successors_hint")
                      )
              );

              break;
            }

            long relToChildId = outRelations[i].getId();
            IConceptInt child = (IConceptInt) outRelations[i].getEnd();
            long childId = child.getId();

            IRelationInt metaRelation = outRelations[i].getMetaRelation();
            IConcept metaEnd = metaRelation.getEnd();

            ConceptType childType = child.getType();
            boolean isNonterminal = child.isNonterminal();

            boolean isIruoRoot = child.is(iruoRootId);

            boolean needsMouseOver = true;

            boolean showCurrIcon =
                    isNonterminal && !isLinkMode && !isIruoRoot;
            IweCredentials.Access access = IweCredentials.getUserCredentialsForConcept(
                    child, isViewOnly, hasAccessTable, local, runningService, prevAccess);
            // A null access result imposes no restriction. Any access value other than FULL hides
            // the modifying icons.
            boolean noModifyByReadCredentials = access != null
                    && access != IweCredentials.Access.FULL;


            boolean hideModificationIcons = isLinkMode || isViewOnly || isReadOnlyMode || noModifyByReadCredentials;
            boolean showDeleteIcon = !hideModificationIcons;
            boolean showMoveIcons = !hideModificationIcons;
            // Editing is hidden for relations whose meta relation both must create a link and is a
            // copy specifier.
            boolean showEditIcon = !hideModificationIcons &&
                    !(
                            metaRelation.mustCreateLink() && metaRelation.isCopySp()
                    );
            boolean showInfoIcon = !isLinkMode;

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

            boolean outLink = false;
            boolean saveLink = false;

            boolean isMetaEditing = isMetaEditing(metaRelation);
            boolean showAutoGeneratedText = !isLinkMode && !isReadOnlyMode && !isMetaEditing && !isNonterminal;

            IConceptInt agen = null;

            Json conceptInfo;

            // если в непосредственно раскрытом в данный момент понятии
            if (hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
              // не показываем инструментов его редактирования
              showCurrIcon = false;
              showEditIcon = false;
              showDeleteIcon = false;
              showMoveIcons = false;
              showInfoIcon = false;
              // отображаем его инструментами режима
              conceptInfo = generateFormForConcept(
                      child,
                      outRelations[i],
                      metaEnd,
                      false,
                      isViewOnly,
                      prevAccess,
                      null
              );
              needsMouseOver = false;
            } else {

              if (!isMetaEditing) {
                if (!metaRelation.isCopySp()) {
                  // показываем подсказку мета-понятия
                  if (isLinkMode && metaEnd.is(iruoRootId)) {

                    IRelationInt correctedMetaRelation = null;
                    IConcept endMetaConcept;
                    // A root child takes the root of its meta-inforesource as its meta concept.
                    // Any other child uses the meta relation of its first incoming relation from
                    // the same inforesource, so at least one such relation must exist.
                    if (childType == ConceptType.ROOT) {
                      endMetaConcept
                              = ((IInforesourceInt) child.getInforesource().getMetaInforesource()).getRoot();
                    } else {
                      correctedMetaRelation = child.getIncomingRelationsFromSameInforesource()[0].getMetaRelation();
                      endMetaConcept = correctedMetaRelation.getEnd();
                    }

                    // не показываем для мета-ИРУО
                    if (!endMetaConcept.is(iruoRootId)
                            // и базовых ИРУО IACPaaS
                            && !endMetaConcept.getInforesource().is(IacpaasToolboxImpl.get().storage().getInitialInforesource())
                    ) {
                      Json metaHint = getMetaHint(correctedMetaRelation, endMetaConcept);
                      meta = uij.jsec(
                              "iwe-inline-form",
                              null,
                              uij.jtext(
                                      "[" + getTranslation(endMetaConcept, correctedMetaRelation) + "]"),
                              metaHint == null ? null : uij.jspace(),
                              metaHint
                      );
                    }
                  } else {
                    Json metaHint = getMetaHint(metaRelation, metaEnd);
                    meta = uij.jsec(
                            "iwe-inline-form",
                            null,
                            uij.jtext(
                                    "[" + (
                                            metaEnd.is(iruoRootId)
                                                    ? "\u039b"
                                                    : getTranslation(metaEnd, metaRelation)) + "]",
                                    metaEnd.is(iruoRootId)
                                            ? "Язык ИРУО"
                                            : null
                            ),
                            metaHint == null ? null : uij.jspace(),
                            metaHint
                    );
                  }
                } else {
                  // For copy-specifier relations, the deep meta text replaces the meta name. The
                  // meta block is built only when there is either a hint or non-empty text.
                  String metaConceptRichNameOrValue = "";
                  String deepMetaText = getDeepMetaText(outRelations[i], metaRelation);
                  if (null != deepMetaText) {
                    metaConceptRichNameOrValue = deepMetaText;
                  }
                  Json metaHint = getMetaHint(metaRelation, metaEnd);
                  if (metaHint != null || !"".equals(metaConceptRichNameOrValue)) {
                    meta = uij.jsec(
                            "iwe-inline-form",
                            null,
                            uij.jtext(
                                    metaConceptRichNameOrValue),
                            metaHint
                    );
                  }
                }
              }

              // Move buttons carry the direction in rRel: up uses "fals" and down uses "true". The
              // "full" parameter marks moves to the very top or bottom.
              moveUp = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-up",
                      "num",
                      $$.$$("move_up"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "fals"
                      )) : null;
              moveToTop = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != firstOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-up-full",
                      "num",
                      $$.$$("move_top"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "fals",
                              "full", "true")) : null;
              moveDown = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-down",
                      "num",
                      $$.$$("move_down"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "true")) : null;
              moveToBottom = !isLinkMode && !isReadOnlyMode && !isViewOnly && relToChildId != lastOutRelationId && showMoveIcons ? uij.jiconButton(
                      "iwe-move-down-full",
                      "num",
                      $$.$$("move_bottom"),
                      ui.params("rId", relToChildId,
                              "cId", cId,
                              "rRel", "true",
                              "full", "true")) : null;

              saveBlob = null;
              if (childType == ConceptType.TERMINAL_VALUE && !isLinkMode) {
                // The save-to-file button is offered only for BLOB values and only under the
                // IWE/IWV service.
                if (child.getValueType() == ValueType.BLOB && isIweIwvService()) {
                  saveBlob = uij.jiconButton(
                          "iwe-save-blob",
                          "blob",
                          "Сохранить двоичные данные в файл",
                          ui.params(
                                  "cId", childId
                          )
                  );
                }
              }

              // The relation comment takes precedence over the child's own comment. An empty
              // string means there is no comment.
              String comment = outRelations[i].getComment();
              if ("".equals(comment)) {
                comment = child.getComment();
              }
              if (!"".equals(comment)) {
                conceptComment = uij.jtext("*", getTranslation(comment));
              }

              IInforesourceInt childIR = (IInforesourceInt) child.getInforesource();

              spec = isMetaEditing && !isLinkMode ? uij.jtext(
                      "(" + outRelations[i].getEndSp().toString() + ")", outRelations[i].getEndSp().prompt()) : null;
              // The restrictor type is not shown for PROXY end specifiers.
              restr = isMetaEditing && !isLinkMode && RelationSpecifierType.PROXY != outRelations[i].getEndSp() ? uij.jtext(
                      "(" + outRelations[i].getRestrictorType().toString() + ")", outRelations[i].getRestrictorType().prompt()) : null;

              // A child from another inforesource than the current one is drawn as an outgoing
              // link. In link mode this excludes fund navigation relations (from a partition, the
              // personal fund or a folder), children from the parent concept's own inforesource,
              // and relations to or from the buffer.
              if (!childIR.is(currentConcept.getInforesource()) && (!isLinkMode || !metaRelation.getBegin().is(partitionMetaConcept) && !metaRelation.getBegin().is(myFundMetaConcept) && !metaRelation.getBegin().is(folderMetaConcept)
                      && !concept.getInforesource().is(childIR)
                      && !metaRelation.getEnd().is(bufferMetaConcept) && !metaRelation.getBegin().is(bufferMetaConcept)
              )) {
                // понятие из другого инфоресурса отображается как ссылка
                IConcept currUser = ((IRunningServiceInt) runningService).getUser();
                String irPath = getCachedInforesourceFullPath(childIR, true);
                Json linkSymbol;
                if (ConceptType.ROOT == childType) {
                  linkSymbol = uij.jtext("\u2192",
                          "ссылка на корневое понятие инфоресурса '" + irPath + "'");
                } else {
                  // The full path is hidden when the inforesource is in a personal fund and the
                  // user has no read access. In that case only the concept name or value is shown.
                  boolean doNotShowFullPath
                          = ff.isInforesourceInPersonalFund(childIR) && !ff.userHasReadAccessToIr(childIR, currUser);
                  String pathToConceptHint
                          = doNotShowFullPath
                          ? " на понятие: '" + DataConverter.getConceptNameOrStringedValue(child) + "' (путь скрыт)"
                          : " на понятие '" + childIR.getName() + InforesourcePathes.getPathFromRoot(child, true) + "'";
                  linkSymbol = uij.jtext("\u2192",
                          "ссылка в инфоресурс '" + irPath + "'" + pathToConceptHint);
                }
                Json linkConcept
                        = isIruoRoot
                        ? uij.jtext("\u039b", "Язык ИРУО")
                        : uij.jtext(
                        getTranslation(child, outRelations[i]),
                        childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB ?
                                $$.$$("inforesource_size_title") + ": " + String.format("%,d", ((Blob) child.getValue()).getSize()) :
                                childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING ?
                                        $$.$$("string_length_title") + ": " + String.format("%,d", ((String) child.getValue()).length()) :
                                        null
                );
                // Make-current on a link is offered only to the inforesource owner, the user named
                // "1", and its read or write users.
                if (showCurrIcon && (currUser.is(ff.getInforesourceOwner(childIR))
                        || "1".equals(currUser.getName())
                        || ff.isInforesourceReadUser(childIR, currUser)
                        || ff.isInforesourceWriteUser(childIR, currUser))) {
                  curr = uij.jiconButton(
                          "iwe-make-current",
                          "cur",
                          $$.$$("iwe_make_current_view"),
                          ui.params("cId",
                                  childId,
                                  "mcId",
                                  ((IConceptInt) metaEnd).getId(),
                                  "rId",
                                  relToChildId)
                  );
                }
                // Outside meta editing, links to other inforesources never get an edit button.
                if (!isMetaEditing) {
                  showEditIcon = false;
                }
                {
                  if (showEditIcon) {
                    edit = uij.jiconButton(
                            "iwe-open-editor",
                            "oed",
                            $$.$$("iwe_open_editor"),
                            ui.params("cId", childId, "rId", relToChildId));
                  }
                }
                if (showDeleteIcon) {
                  boolean hasGeneratedRelations = false;

                  IRelation[] generatedRelations = null;
                  boolean hasGeneratedAfterProxyRelations = false;

                  IRelation[] generatedForAfterProxyRelations = null;
                  // In meta editing, deletion warns about the relations generated from this one,
                  // or for a PROXY end about the relations it would violate.
                  if (isMetaEditing) {
                    if (RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
                      generatedRelations = outRelations[i].getGeneratedRelations();
                      hasGeneratedRelations = generatedRelations.length > 0;
                    } else {
                      IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
                      generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                      hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
                    }
                  }
                  if (!hasGeneratedRelations && !hasGeneratedAfterProxyRelations) {
                    delete = uij.jiconButton(
                            "iwe-delete",
                            "del",
                            $$.$$("iwe_delete"),
                            $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
                            ui.params("rDel", relToChildId, "cId", cId));
                  } else {
                    String hint
                            = (
                            hasGeneratedRelations
                                    ? getGeneratedRelationsInfo(generatedRelations)
                                    : ""
                    )
                            + (
                            hasGeneratedAfterProxyRelations
                                    ? getRelationsInfo(generatedForAfterProxyRelations, true, true)
                                    : ""
                    );
                    delete = uij.jiconButton(
                            "iwe-delete-with-warning",
                            "del",
                            $$.$$("iwe_delete") + " " + hint,
                            $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
                            ui.params("rDel", relToChildId, "cId", cId));
                  }
                }
                if (!isLinkMode) {
                  infoIcon = uij.jiconButton(
                          "iwe-info",
                          "info",
                          $$.$$("iwe_info"),
                          false,
                          ui.params("rId", relToChildId, "cId", childId, "gen", "true"));
                }

                Json showAsText = null;
                Json showAsStructure = null;
                Json textRepresentation = null;
                if (!isMetaEditing && hasLookupTables) {

                  IConceptInt grammarConcept = getLookupTableGrammar(metaEnd);

                  if (grammarConcept != null) {
                    boolean isDefaultViewStruct
                            = grammarConcept.getDirectSuccessor("структурный вид") != null;

                    // Only one of the two toggle buttons appears. The synthesized text is attached
                    // under the row only when the structural toggle is offered.
                    if ((isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) == null)
                            || (!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) != null)) {
                      showAsText = uij.jiconButton(
                              "iwe-to-text",
                              "stxt",
                              "show-text-view",
                              ui
                                      .params("cId", childId, "rId", relToChildId));
                    } else if ((!isDefaultViewStruct && findInStructRepresentationList(child, relToChildId) == null)
                            || (isDefaultViewStruct && findInTextRepresentationList(child, relToChildId) != null)) {
                      showAsStructure =
                              uij.jiconButton(
                                      "iwe-to-struct",
                                      "stct",
                                      "отобразить в структурном виде",
                                      ui.params("cId", childId, "rId", relToChildId));
                      textRepresentation = uij.jtext(
                              synthesizeText(
                                      grammarConcept,
                                      metaEnd,
                                      child));
                    }
                  }
                }

                conceptInfo
                        = uij.jsec(
                        linkSymbol,
                        uij.jspace(),
                        linkConcept,
                        conceptComment == null ? null : uij.jspace(),
                        conceptComment,
                        meta != null ? uij.jspace() : null,
                        meta,
                        uij.jspace(),
                        spec, spec != null ? uij.jspace() : null,
                        restr, restr != null ? uij.jspace() : null,
                        uij.jsec(
                                "iwe-concept-buttons",
                                null,
                                curr,
                                edit,
                                delete,
                                moveToTop,
                                moveUp,
                                moveDown,
                                moveToBottom,
                                showAsText,
                                showAsStructure,
                                infoIcon
                        )
                );
                if (textRepresentation != null) {
                  conceptInfo = uij.jblocks(conceptInfo, textRepresentation);
                }
                // outLink marks the row as complete, so the generic row assembly further down is
                // skipped for it.
                outLink = true;
              } else {
                // если понятие уже раскрывалось выше по линии предков - отображаем как невозможное для раскрытия, так как ведет к циклам
                if (unfoldedConceptsIds.contains(childId) && checkLoopOrCycle(concept, child)) {
                  conceptSymbol = isNonterminal ? uij.jklass("iwe-concept-disabled", uij.jtext("\u25ba", $$.$$("unfolding_disabled"))) : null;
                  conceptInfo = uij.jklass("iwe-concept-disabled", uij.jtext(getTranslation(child, outRelations[i]), $$.$$("unfolding_disabled")));

                  if (!isMetaEditing) {
                    showEditIcon = false;
                  }
                  showCurrIcon = false;
                } else {
                  conceptSymbol
                          = isNonterminal
                          ? isIruoRoot
                          ? uij.jtext("\u262f", "корневая вершина информационного ресурса 'Язык для описания Информации Различных Уровней Общности'")
                          : currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors().length > 1000
                          ? uij.jklass("iwe-concept-disabled", uij.jtext("\u25ba", "полное раскрытие невозможно, так как количество уже отображенных понятий информационного ресурса превышает " + 1000))
                          : uij.jlink(
                          "\u25ba",
                          $$.$$("unfold_subgraph"),
                          false,
                          ui.params("act", "ufld", "mode", "funf", "cId", childId, "rId", relToChildId))
                          : null;
                  conceptInfo
                          = !isNonterminal
                          ? uij.jtext(
                          getTranslation(child, outRelations[i])
                          ,
                          childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.BLOB ?
                                  $$.$$("inforesource_size_title") + ": " + String.format("%,d", ((Blob) child.getValue()).getSize()) :
                                  childType == ConceptType.TERMINAL_VALUE && child.getValueType() == ValueType.STRING ?
                                          $$.$$("string_length_title") + ": " + String.format("%,d", ((String) child.getValue()).length()) :
                                          null
                  )
                          : isIruoRoot
                          ? uij.jtext("\u039b", "Язык ИРУО")
                          : uij.jlink(getTranslation(child, outRelations[i]),
                          $$.$$("show_successors"),
                          ui.params("act", "ufld", "cId", childId, "rId", relToChildId)
                  );

                  if (showAutoGeneratedText) {
                    agen = findInAutoGenerated(child, relToChildId);
                  }
                }
                // The dependent-clone hint shows the path inside the same inforesource. For
                // another inforesource, the path is hidden on the same personal-fund rule as
                // links.
                IConcept originalConcept = child.getOriginalConcept();
                if (originalConcept != null) {
                  IInforesourceInt originalConceptIR = (IInforesourceInt) originalConcept.getInforesource();
                  if (childIR.is(originalConceptIR)) {
                    depCloneSymbol = uij.jtext("\u2195",
                            $$.$$("dep_clone_of_concept_0",
                                    "'" + childIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "'")
                    );
                  } else {
                    {
                      String hint;

                      if (ConceptType.ROOT == originalConcept.getType()) {
                        hint = "зависимый клон корневого понятия инфоресурса "
                                + "'"
                                + getCachedInforesourceFullPath(originalConceptIR, true)
                                + "'";
                      } else {
                        boolean doNotShowFullPath
                                = ff.isInforesourceInPersonalFund(originalConceptIR) && !ff.userHasReadAccessToIr(originalConceptIR, ((IRunningServiceInt) runningService).getUser());
                        String pathToConceptHint
                                = doNotShowFullPath
                                ? "(понятие: '" + DataConverter.getConceptNameOrStringedValue(originalConcept) + "', путь скрыт)"
                                : "(путь к понятию: '" + originalConceptIR.getName() + InforesourcePathes.getPathFromRoot(originalConcept, true) + "')";
                        hint = "зависимый клон понятия из инфоресурса "
                                + "'" + getCachedInforesourceFullPath(originalConceptIR, true) + "' "
                                + pathToConceptHint;
                      }
                      depCloneSymbol = uij.jtext("\u2195", hint);
                    }
                  }
                }

                // The clones symbol reports the clone count and the number of distinct
                // inforesources holding them. For example, 3 clones in 2 inforesources give (3,
                // 2).
                IConcept[] clonedConcepts = child.getClonedConcepts();
                if (clonedConcepts.length > 0) {
                  Set<Long> irSet = new HashSet<>();

                  for (IConcept clonedConcept : clonedConcepts) {
                    irSet.add(((IInforesourceInt) clonedConcept.getInforesource()).getId());
                  }
                  originalConceptSymbol = uij.jtext("\u2732",
                          $$.$$("clones_amount_hint_01",
                                  clonedConcepts.length,
                                  irSet.size()
                          )
                  );
                }

                IRelationInt[] relsFromSameIr = child.getIncomingRelations(true);
                IRelationInt[] relsFromOtherIrs = getIncomingRelations(child, true);

                IRelationInt[] incomingRelations
                        = ArrayUtils.addAll(
                        relsFromSameIr,
                        relsFromOtherIrs
                );
                // The incoming-relations symbol appears only when the child has more than one
                // incoming relation across all inforesources.
                if (incomingRelations.length > 1) {
                  {
                    Set<Long> irSet = new HashSet<>();

                    for (IRelation ir : incomingRelations) {
                      irSet.add(
                              ((IInforesourceInt) ir.getBegin().getInforesource())
                                      .getId()
                      );
                    }
                    inRelationsSymbol = uij.jtext("\u2b43",
                            $$.$$("in_rels_amount_hint_01",
                                    incomingRelations.length,
                                    irSet.size()
                            )
                    );
                  }
                }

                String linkMode = "";
                if (isLinkMode) {
                  // The link mode is the value of the first successor of "режим" under "ссылка" in
                  // the current state. That chain must be present whenever link mode is on.
                  linkMode = (String) currentState.getDirectSuccessor("ссылка").getDirectSuccessor("режим").getDirectSuccessors()[0].getValue();
                }

                // The link-mode choices are tried in this order: save link, dependent clone,
                // context inforesource, formulas inforesource, translation inforesource. Each one
                // that applies sets saveLink so that its prebuilt form is used as the row
                // unchanged.
                saveLink = isLinkMode
                        && canSaveLinkToConcept(outRelations[i], metaRelation, linkMode, null);
                if (saveLink) {
                  conceptInfo = generateSaveLinkForm(
                          child,
                          childType,
                          conceptSymbol,
                          null,
                          inRelationsSymbol,
                          originalConceptSymbol,
                          depCloneSymbol,
                          conceptInfo,
                          meta,
                          outRelations[i],
                          conceptComment,
                          meta != null,
                          null,
                          null);
                } else if (isLinkMode && !isIruoRoot && canSaveDepClone(outRelations[i], metaRelation, linkMode, null)) {
                              conceptInfo = generateSaveDepCloneForm(
                                      child,
                                      childType,
                                      conceptSymbol,
                                      null,
                                      inRelationsSymbol,
                                      originalConceptSymbol,
                                      depCloneSymbol,
                                      conceptInfo,
                                      meta,
                                      outRelations[i],
                                      conceptComment,
                                      meta != null,
                                      null,
                                      null);
                              saveLink = true;
                            } else if (isLinkMode && "cntx".equals(linkMode) && childType == ConceptType.ROOT) {
                              conceptInfo
                                      = uij.jform(
                                      "fLnk",
                                      uij.jsec(
                                              conceptSymbol,
                                              conceptSymbol == null ? null : uij.jspace(),
                                              inRelationsSymbol,
                                              inRelationsSymbol == null ? null : uij.jspace(),
                                              originalConceptSymbol,
                                              originalConceptSymbol == null ? null : uij.jspace(),
                                              depCloneSymbol,
                                              depCloneSymbol == null ? null : uij.jspace(),
                                              conceptInfo,
                                              conceptComment == null ? null : uij.jspace(),
                                              conceptComment,
                                              meta == null ? null : uij.jspace(),
                                              meta,
                                              uij.jspace(),
                                              uij.jsec(
                                                      "iwe-concept-buttons",
                                                      null,
                                                      uij.jiconButton(
                                                              "iwe-add-context",
                                                              "seir",
                                                              "добавить инфоресурс в конец списка контекстных инфоресурсов",
                                                              ui.params(
                                                                      "mode", "cntx",
                                                                      "irid", childIR.getId())))
                                      )
                              );
                              saveLink = true;
                            } else if (isLinkMode && "frml".equals(linkMode) && childType == ConceptType.ROOT && childIR.getMetaInforesource().is(formulasStructureIr)) {
                              conceptInfo
                                      = uij.jform(
                                      "fLnk",
                                      uij.jsec(
                                              conceptSymbol,
                                              conceptSymbol == null ? null : uij.jspace(),
                                              inRelationsSymbol,
                                              inRelationsSymbol == null ? null : uij.jspace(),
                                              originalConceptSymbol,
                                              originalConceptSymbol == null ? null : uij.jspace(),
                                              depCloneSymbol,
                                              depCloneSymbol == null ? null : uij.jspace(),
                                              conceptInfo,
                                              conceptComment == null ? null : uij.jspace(),
                                              conceptComment,
                                              meta == null ? null : uij.jspace(),
                                              meta,
                                              uij.jspace(),
                                              uij.jsec(
                                                      "iwe-concept-buttons",
                                                      null,
                                                      uij.jiconButton(
                                                              "iwe-set-formulas",
                                                              "seir",
                                                              "установить инфоресурс в качестве инфоресурса с формулами",
                                                              ui.params(
                                                                      "mode", "frml",
                                                                      "irid", childIR.getId()))))
                                      );
                              saveLink = true;
                            } else if (isLinkMode && "trns".equals(linkMode) && childType == ConceptType.ROOT && childIR.getMetaInforesource().is(langResStructureIr)) {
                              conceptInfo
                                      = uij.jform(
                                      "fLnk",
                                      uij.jsec(
                                              conceptSymbol,
                                              conceptSymbol == null ? null : uij.jspace(),
                                              inRelationsSymbol,
                                              inRelationsSymbol == null ? null : uij.jspace(),
                                              originalConceptSymbol,
                                              originalConceptSymbol == null ? null : uij.jspace(),
                                              depCloneSymbol,
                                              depCloneSymbol == null ? null : uij.jspace(),
                                              conceptInfo,
                                              conceptComment == null ? null : uij.jspace(),
                                              conceptComment,
                                              meta == null ? null : uij.jspace(),
                                              meta,
                                              uij.jspace(),
                                              uij.jsec(
                                                      "iwe-concept-buttons",
                                                      null,
                                                      uij.jiconButton(
                                                              "iwe-set-lang-res",
                                                              "seir",
                                                              $$.$$("translation_ir_select_make"),
                                                              ui.params(
                                                                      "mode", "trns",
                                                                      "irid", childIR.getId()))))
                                      );
                              saveLink = true;
                            }
              }
            }

            // Prebuilt rows get the same last-concept handling as generic rows below. Keep the two
            // blocks in step.
            if (saveLink || outLink) {
              int index = i + (childGroupsShown ? 1 : 0);
              result[index] = conceptInfo;
              boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
              // This reads as (not marked AND not the last linked) OR unfolded. An unfolded child
              // therefore never receives the last-concept marker.
              if (!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                if (needsMouseOver) {
                  result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                }
              } else {
                if (isDoNotScroll()) {
                  result[index] = uij.jklass("iwe-last-concept", result[index]);
                } else {
                  // The last concept is wrapped in an anchor so the page can scroll to it, unless
                  // scrolling is turned off.
                  result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                }
                if (needMarkAsLastConcept
                        && needAddSearchScrollsToLastConceptAndRel()
                        ) {
                  result[index] = enrichWithSearchScrollButtons(result[index]);
                }
              }
            } else {
              if (showCurrIcon) {
                curr = uij.jiconButton(
                        "iwe-make-current",
                        "cur",
                        (isViewOnly || isReadOnlyMode || noModifyByReadCredentials) ? $$.$$("iwe_make_current_view") : $$.$$("iwe_make_current_edit"),
                        ui.params("cId",
                                childId,
                                "mcId",
                                ((IConceptInt) metaEnd).getId(),
                                "rId",
                                relToChildId)
                );
              }
              if (showEditIcon) {
                edit = uij.jiconButton("iwe-open-editor", "oed", $$.$$("iwe_open_editor"),
                        ui.params("cId", childId, "rId", relToChildId));
              }

              boolean hasGeneratedRelations = false;
              boolean hasGeneratedAfterProxyRelations = false;
              boolean hasClonedConcepts = false;

              IRelation[] generatedRelations = null;
              IRelation[] generatedForAfterProxyRelations = null;
              IConcept[] clonedConcepts = null;

              if (showDeleteIcon) {
                boolean hasRelationsFromOtherIrs = false;

                IRelation[] relsFromOtherIrs = null;
                // Clones and relations from other inforesources are checked only for a non-root
                // child with at most one incoming relation inside its own inforesource.
                boolean hasOnlyInRelFromSameIr = child.getIncomingRelations(true).length <= 1;

                // Generated relations are checked in every mode for non-PROXY ends. Violated
                // relations for PROXY ends are checked only in meta editing.
                if (RelationSpecifierType.PROXY != outRelations[i].getEndSp()) {
                  generatedRelations = outRelations[i].getGeneratedRelations();
                  hasGeneratedRelations = generatedRelations.length > 0;
                } else if (isMetaEditing) {
                  IRelationEditor relationEditor = outRelations[i].getEditorUnsafe();
                  generatedForAfterProxyRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                  hasGeneratedAfterProxyRelations = generatedForAfterProxyRelations.length > 0;
                }

                if (hasOnlyInRelFromSameIr && ConceptType.ROOT != childType) {

                  clonedConcepts = child.getClonedConcepts();
                  hasClonedConcepts = clonedConcepts.length > 0;

                  relsFromOtherIrs = getIncomingRelations(child, true);
                  hasRelationsFromOtherIrs = relsFromOtherIrs.length > 0;
                }

                // The warning hint lists its parts in this order: clones, generated relations,
                // violated relations, relations from other inforesources. Each part is followed by
                // a space.
                if (hasGeneratedRelations || hasClonedConcepts || hasRelationsFromOtherIrs || hasGeneratedAfterProxyRelations) {
                  String hint
                          = (hasClonedConcepts ? getClonedConceptsInfo(clonedConcepts) + " " : "")
                          + (hasGeneratedRelations ? getGeneratedRelationsInfo(generatedRelations) + " " : "")
                          + (hasGeneratedAfterProxyRelations ? getRelationsInfo(generatedForAfterProxyRelations, true, true) + " " : "")
                          + (hasRelationsFromOtherIrs ? getRelationsFromOtherIrsInfo(relsFromOtherIrs) + " " : ""
                  );
                  delete = uij.jiconButton(
                          "iwe-delete-with-warning",
                          "del",
                          $$.$$("iwe_delete") + " " + hint,
                          $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?\\n" + hint,
                          ui.params("rDel", relToChildId, "cId", cId));
                } else {
                  delete = uij.jiconButton(
                          "iwe-delete",
                          "del",
                          $$.$$("iwe_delete"),
                          $$.$$("iwe_delete") + " \"" + getConceptNameOrValueTranslationOrShortBlob(child, outRelations[i], getConceptNameOrValueWithSortBlob(child)) + "\"?",
                          ui.params("rDel", relToChildId, "cId", cId));
                }
              }
              if (showInfoIcon) {
                infoIcon = uij.jiconButton("iwe-info", "info",
                        $$.$$("iwe_info"),
                        false,
                        ui.params("rId", relToChildId, "cId", childId));
              }
              {
                Json autoGeneratedInfo = null;
                // The auto-generation note reads its date from the "дата" successor of the found
                // entry, which must exist and hold a Date.
                if (agen != null) {
                  autoGeneratedInfo = uij.jklass(
                          "iwe-concept-subheader",
                          uij.jtext(
                                  "(" + $$.$$("created_automatically") + " "
                                          + DataConverter.date2strNoMillisec(
                                          (Date) agen.getDirectSuccessorByMeta("дата").getValue())
                                          + ")"
                          )
                  );
                }
                int index = i + (childGroupsShown ? 1 : 0);
                result[index] = uij.jsec(
                        conceptSymbol,
                        conceptSymbol == null ? null : uij.jspace(),
                        inRelationsSymbol,
                        inRelationsSymbol == null ? null : uij.jspace(),
                        originalConceptSymbol,
                        originalConceptSymbol == null ? null : uij.jspace(),
                        depCloneSymbol,
                        depCloneSymbol == null ? null : uij.jspace(),
                        conceptInfo,
                        conceptComment == null ? null : uij.jspace(),
                        conceptComment,
                        meta != null ? uij.jspace() : null,
                        meta,
                        spec != null ? uij.jspace() : null,
                        spec,
                        restr != null ? uij.jspace() : null,
                        restr,
                        curr != null || edit != null || saveBlob != null || delete != null || moveToTop != null || moveUp != null || moveDown != null || moveToBottom != null || infoIcon != null
                                ? uij.jspace() : null,
                        uij.jsec(
                                "iwe-concept-buttons",
                                null,
                                curr,
                                edit,
                                saveBlob,
                                delete,
                                moveToTop,
                                moveUp,
                                moveDown,
                                moveToBottom,
                                infoIcon
                        ),
                        autoGeneratedInfo
                );
                boolean needMarkAsLastConcept = needMarkAsLastConcept(child, relToChildId);
                if (!needMarkAsLastConcept && !isLastLinkedConceptAndRel(child, relToChildId) || hashedUnfolds.get(new ConceptsPair(childId, relToChildId)) != null) {
                  if (needsMouseOver) {
                    result[index] = uij.jklass("iwe-concept-mouse-over", result[index]);
                  }
                } else {
                  if (isDoNotScroll()) {
                    result[index] = uij.jklass("iwe-last-concept", result[index]);
                  } else {
                    result[index] = uij.janchor(uij.jklass("iwe-last-concept", result[index]));
                  }
                  if (needMarkAsLastConcept
                          && needAddSearchScrollsToLastConceptAndRel()
                          ) {
                    result[index] = enrichWithSearchScrollButtons(result[index]);
                  }
                }
              }
            }

          } catch (StorageException ex) {
            // A storage failure for one child replaces only that child's slot with an error row.
            // The loop then goes on to the next child.
            L.error("При отображении child возникла ошибка: ", ex);
            int index = i + (childGroupsShown ? 1 : 0);
            result[index] = uij.jsec(
                    "iwe-error",
                    null,
                    uij.jtext(
                            $$.$$("cannot_show_child_text"),
                            $$.$$("cannot_show_child_hint") + ": " + ex.getMessage()
                    )
            );
          }
        }
        // The length is 0 only without paging and with no relations left after filtering. A single
        // placeholder row is shown instead.
        if (result.length == 0) {
          result = new Json[1];
          result[0] = uij.jklass("iwe-concept-disabled", uij.jtext($$.$$("iwe_no_successors")));
        }
      }
    } catch (StorageException ex) {
      // A storage failure outside the per-child loop discards everything built so far and returns
      // one error row.
      L.error("При отображении concept-children возникла ошибка: ", ex);
      result = new Json[1];
      result[0] = uij.jsec(
              "iwe-error",
              null,
              uij.jtext(
                      $$.$$("cannot_show_children_text"),
                      $$.$$("cannot_show_children_hint") + ": " + ex.getMessage()
              )
      );
    }
    return result;
  }

}

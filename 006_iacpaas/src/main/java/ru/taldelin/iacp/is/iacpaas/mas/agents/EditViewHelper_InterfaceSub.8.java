package ru.taldelin.iacp.is.iacpaas.mas.agents;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {

  // Форма выбора понятия для зависимого клонирования
  Json generateSaveDepCloneForm(IConceptInt linkedConcept,
                                ConceptType linkedConceptType,
                                Json conceptSymbol,
                                Json foldAllChildren,
                                Json inRelationsSymbol,
                                Json originalConceptSymbol,
                                Json depCloneSymbol,
                                Json conceptNameOrValue,
                                Json metaConcept,
                                IRelationInt relation,
                                Json conceptComment,
                                boolean makeSpaceBeforeMeta,
                                Json showAsText,
                                Json showAsStructure) throws PlatformException
  {
    long relationId = relation.getId();
    // info-element
    IConceptInt linkInfo = currentState.getDirectSuccessor("ссылка");

    // здесь будут наборы для выбора вариантов, сопровождающиеся текстовыми метками
    // с подсказками
    Json specSelect = null;
    Json linkRestr = null;
    Json newRestr = null;
    Json cloneRestr = null;
    Json noteForRestr = null;
    Json errorMsg = null;

    IConcept errorMessage = linkInfo.getDirectSuccessorByMeta("сообщение об ошибке");
    String errorMessageStr = "";
    if (errorMessage != null)
      errorMessageStr = (String) errorMessage.getValue();

    String previousRelationSpecifierStr = null;
    boolean getPreviousRestrictors = false;
    boolean previousRefRestrictorValue = false;
    boolean previousNewRestrictorValue = false;
    boolean previousCloneRestrictorValue = false;

    IConceptInt linkedConceptInfo = linkInfo.getDirectSuccessor("линкуемое понятие");

    IConcept linkedC = null;
    // Stays 0 when the info-element records no relation, so the match below then fails unless
    // relationId is also 0.
    long inRelationId = 0;
    if (linkedConceptInfo != null) {
      linkedC = linkedConceptInfo.getDirectSuccessorByMeta("Язык ИРУО");
      IConcept inRelationC = linkedConceptInfo.getDirectSuccessorByMeta("отношение");
      // The stored value must be a Long, or the cast throws ClassCastException. The boolean and
      // String casts below have the same requirement.
      if (inRelationC != null)
        inRelationId = (long) inRelationC.getValue();
    }

    // Stored specifier and restrictor values are restored only after a failed save, and only if
    // the info-element still points at this same linked concept and relation. Otherwise the form
    // would show values entered for another concept.
    if (errorMessage != null && linkedC != null && linkedC.is(linkedConcept) && inRelationId == relationId) {
      IConcept previousRelationSpecifier = linkInfo.getDirectSuccessorByMeta("спецификатор");
      if (previousRelationSpecifier != null)
        previousRelationSpecifierStr = (String) previousRelationSpecifier.getValue();

      IConcept previousRelationRefRestrictor = linkInfo.getDirectSuccessorByMeta("ограничитель ссылка");
      if (previousRelationRefRestrictor != null)
        previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();

      IConcept previousRelationNewRestrictor = linkInfo.getDirectSuccessorByMeta("ограничитель новый");
      if (previousRelationNewRestrictor != null)
        previousNewRestrictorValue = (boolean) previousRelationNewRestrictor.getValue();

      IConcept previousRelationCloneRestrictor = linkInfo.getDirectSuccessorByMeta("ограничитель клон");
      if (previousRelationCloneRestrictor != null)
        previousCloneRestrictorValue = (boolean) previousRelationCloneRestrictor.getValue();

      getPreviousRestrictors = true;
      // The error text goes outside the form section as the form's last element. It is set only on
      // this restore path.
      errorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessageStr));
    }

    IRelationInt metaRelationForLink = getMetaRelationForLink();
    assert metaRelationForLink != null;
    boolean isMetaEditing = isMetaEditing(metaRelationForLink);

    RelationSpecifierType metaRelationForLinkEndSp = metaRelationForLink.getEndSp();

    // true только при обычном редактировании
    boolean checkForAllowBySetSp = !isMetaEditing &&
            (metaRelationForLinkEndSp == RelationSpecifierType.NOT_EMPTY_SET
                    || metaRelationForLinkEndSp == RelationSpecifierType.NOT_EMPTY_SET_MM);
    boolean allowedBySetSp = true;

    // true только при редактировании метаинформации
    boolean checkForallowByAltInMeta =
            isMetaEditing && metaRelationForLinkEndSp == RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
    boolean allowedByAltInMeta = true;
    IConceptInt parentConceptForLink = null;

    // The specifier select, restrictor checkboxes and note are built only in meta editing. In
    // ordinary editing they stay null and the form drops them and their spaces.
    if (isMetaEditing) {
      boolean isLinkedConceptInBuffer = getFromBuffer(linkedConcept) != null;
      IConceptInt bufferInfoElement = null;

      // если в буфере имеются данные об info-концепте для линкованного концепта, следует их подтянуть
      if (isLinkedConceptInBuffer)
        bufferInfoElement = getBufferConceptInfo(linkedConcept);

      // проверяем подтянутые данные из буфера только если
      // в текущем info-элементе нет предыдущих ошибочных данных
      if (!getPreviousRestrictors && bufferInfoElement != null) {
        IConceptInt previousRelationSpecifier = bufferInfoElement.getDirectSuccessorByMeta("спецификатор");
        if (previousRelationSpecifier != null)
          previousRelationSpecifierStr = (String) previousRelationSpecifier.getValue();

        IConcept previousRelationRefRestrictor = bufferInfoElement.getDirectSuccessorByMeta("ограничитель ссылка");
        if (previousRelationRefRestrictor != null)
          previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();

        IConcept previousRelationNewRestrictor = bufferInfoElement.getDirectSuccessorByMeta("ограничитель новый");
        if (previousRelationNewRestrictor != null)
          previousNewRestrictorValue = (boolean) previousRelationNewRestrictor.getValue();

        IConcept previousRelationCloneRestrictor = bufferInfoElement.getDirectSuccessorByMeta("ограничитель клон");
        if (previousRelationCloneRestrictor != null)
          previousCloneRestrictorValue = (boolean) previousRelationCloneRestrictor.getValue();
      }

      boolean linkedConceptIsIruoRoot = linkedConcept.is(iruoRootId);

      // The IRUO root gets no specifier select. Its NONTERMINAL/ROOT branch below skips the
      // checkboxes, and the save button is omitted for it.
      if (!linkedConceptIsIruoRoot) {
        if (checkForallowByAltInMeta) {
          // The parent is fetched here only when the alternative check needs it. The fallback
          // after the switch fetches it otherwise.
          parentConceptForLink = linkInfo.getSingleLinkedSuccessorByPath("понятие-предок");
          allowedByAltInMeta = isAllowedByAltInMeta(linkedConcept, parentConceptForLink);
        }
        // When the alternative check fails, the select is built with the extra flag set. The
        // checkboxes likewise receive !allowedByAltInMeta.
        if (allowedByAltInMeta)
          specSelect = uij.jselect("relation_specifier",
                  getNeededStringedRelSpecs(linkedConceptType, metaRelationForLinkEndSp, previousRelationSpecifierStr, false));
        else
          specSelect = uij.jselect("relation_specifier", null, true,
                  getNeededStringedRelSpecs(linkedConceptType, metaRelationForLinkEndSp, previousRelationSpecifierStr, false));
      }

      switch (linkedConceptType) {
        case ROOT:
        case NONTERMINAL:
          if (!linkedConceptIsIruoRoot) {
            // With no earlier data, from either the error path or the buffer, "link only" and "new
            // only" start checked. Once earlier data exists, each box shows its stored value.
            linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                            previousRefRestrictorValue,
                    !allowedByAltInMeta,
                    RelationRestrictorType.LINK_ONLY.prompt());

            newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                            previousNewRestrictorValue,
                    !allowedByAltInMeta,
                    RelationRestrictorType.NEW_ONLY.prompt());

            // Unlike the other two, "clone only" starts unchecked when there is no earlier data.
            // It is checked only if earlier data exists and its stored value is true.
            cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), (getPreviousRestrictors || isLinkedConceptInBuffer) &&
                            previousCloneRestrictorValue,
                    !allowedByAltInMeta,
                    RelationRestrictorType.CLONE_ONLY.prompt());

            // The specifier and restrictor rules are shown only while the controls are enabled.
            if (allowedByAltInMeta) {
              String infoStr = "1. При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM +
                      " только ограничитель '" + RelationRestrictorType.NEW_ONLY + "' должен быть установлен (остальные должны быть сняты). " +
                      "\n" +
                      "2. При выборе спецификатора " + RelationSpecifierType.COPY + " или " + RelationSpecifierType.COPY_MM +
                      " ограничитель '" + RelationRestrictorType.CLONE_ONLY + "' должен быть снят. " + "\n" +
                      "3. При выборе спецификатора " + RelationSpecifierType.PROXY + " все ограничители должны быть сняты.";
              noteForRestr = uij.jklass("iwe-error", uij.jtext("\ud83d\udda2", infoStr));
            }
          }
          break;
        case TERMINAL_SORT:
          linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                          previousRefRestrictorValue,
                  !allowedByAltInMeta,
                  RelationRestrictorType.LINK_ONLY.prompt());

          newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                          previousNewRestrictorValue,
                  !allowedByAltInMeta,
                  RelationRestrictorType.NEW_ONLY.prompt());

          // For TERMINAL_SORT, "clone only" follows the same default as the other two boxes and
          // starts checked when there is no earlier data.
          cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                          previousCloneRestrictorValue,
                  !allowedByAltInMeta,
                  RelationRestrictorType.CLONE_ONLY.prompt());

          if (allowedByAltInMeta) {
            String infoStr = "При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM +
                    " только ограничитель '" + RelationRestrictorType.NEW_ONLY + "' должен быть установлен (остальные должны быть сняты). " +
                    "Сорт понятия при этом должен быть '" + ValueType.INTEGER.toHumanString() + "' (остальные сорта недопустимы).";
            noteForRestr = uij.jklass("iwe-error", uij.jtext("\ud83d\udda2", infoStr));
          }
          break;
        case TERMINAL_VALUE:
          linkRestr = uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                          previousRefRestrictorValue,
                  !allowedByAltInMeta,
                  RelationRestrictorType.LINK_ONLY.prompt());

          newRestr = uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), (!getPreviousRestrictors && !isLinkedConceptInBuffer) ||
                          previousNewRestrictorValue,
                  !allowedByAltInMeta,
                  RelationRestrictorType.NEW_ONLY.prompt());

          // For TERMINAL_VALUE, "clone only" is always unchecked and disabled, whatever earlier
          // data says. The prompt lists the allowed restrictors.
          cloneRestr = uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true,
                  "Установить невозможно, поскольку для понятия типа '" + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" +
                          RelationRestrictorType.LINK_ONLY.toHumanString() + "', '" +
                          RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" +
                          RelationRestrictorType.LINK_NEW.toHumanString() + "'");
          break;
        // Other concept types get no checkboxes and no note.
        default:
          break;
      }
    }

    // The parent is needed by the set-specifier check and by the button's cId parameter. It is
    // read here when the alternative check did not already fetch it.
    if (parentConceptForLink == null)
      parentConceptForLink = linkInfo.getSingleLinkedSuccessorByPath("понятие-предок");

    if (checkForAllowBySetSp)
      allowedBySetSp = isAllowedBySetSp(linkedConcept, parentConceptForLink, metaRelationForLink);

    // Each optional part is followed by a space only when that part is present. The save button
    // exists only for a concept other than the IRUO root. It is active only when both the
    // alternative check and the set-specifier check pass. The disabled variant names the failed
    // check, testing the alternative check first. The active button sends the linked concept,
    // parent, parent metaconcept, meta-relation and relation ids as lnkC, cId, mcId, mrId and rId.
    return uij.jform("fLnk",
            uij.jsec(
                    conceptSymbol,
                    conceptSymbol == null ? null : uij.jspace(),
                    foldAllChildren,
                    foldAllChildren == null ? null : uij.jspace(),
                    inRelationsSymbol,
                    inRelationsSymbol == null ? null : uij.jspace(),
                    originalConceptSymbol,
                    originalConceptSymbol == null ? null : uij.jspace(),
                    depCloneSymbol,
                    depCloneSymbol == null ? null : uij.jspace(),
                    conceptNameOrValue,
                    conceptComment == null ? null : uij.jspace(),
                    conceptComment,
                    metaConcept != null && makeSpaceBeforeMeta ? uij.jspace() : null,
                    metaConcept,
                    uij.jspace(),
                    uij.jsec("iwe-concept-buttons",
                            null,
                            specSelect, specSelect == null ? null : uij.jspace(),
                            linkRestr, linkRestr == null ? null : uij.jspace(),
                            newRestr, newRestr == null ? null : uij.jspace(),
                            cloneRestr,
                            noteForRestr, noteForRestr == null ? null : uij.jspace(),
                            !linkedConcept.is(iruoRootId) ?
                                    (allowedByAltInMeta && allowedBySetSp ?
                                            uij.jiconButton("iwe-save-dep-clone", "scln",
                                                    ConceptType.TERMINAL_VALUE != linkedConceptType ?
                                                            "выбрать данное понятие для зависимого клонирования его имени" :
                                                            "выбрать данное понятие для зависимого клонирования его значения",
                                                    ui.params("lnkC", linkedConcept.getId(),
                                                            "cId", parentConceptForLink.getId(),
                                                            "mcId", linkInfo.getSingleLinkedSuccessorByPath("метапонятие-предок").getId(),
                                                            "mrId", metaRelationForLink.getId(),
                                                            "rId", relationId))
                                            :
                                            uij.jseq("iwe-icon-button-disabled", null,
                                                    uij.jiconButtonDisabled("iwe-save-dep-clone", "Невозможно выбрать понятие '" +
                                                            linkedConcept +
                                                            "' для зависимого клонирования его " +
                                                            (ConceptType.TERMINAL_VALUE != linkedConceptType ? "имени" : "значения") + "', поскольку " +
                                                            "среди потомков понятия '" +
                                                            parentConceptForLink +
                                                            (!allowedByAltInMeta ?
                                                                    "', состоящих в наборе типа 'АЛЬТЕРНАТИВА', уже существует понятие с таким именем или значением" :
                                                                    "', созданных по метаотношению со спецификатором '" + metaRelationForLinkEndSp.toHumanString() +
                                                                            "' уже существует понятие с таким именем или значением")
                                                    ))
                                    ) : null,
                            showAsText,
                            showAsStructure
                    )
            ),
            errorMsg
    );
  }
}

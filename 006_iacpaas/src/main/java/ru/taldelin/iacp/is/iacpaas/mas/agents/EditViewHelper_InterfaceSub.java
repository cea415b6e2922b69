package ru.taldelin.iacp.is.iacpaas.mas.agents;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;

abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_InterfaceSub.class);

    EditViewHelper_InterfaceSub(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }


    /**
     * Формирует форму редактирования понятия (и, при необходимости, отношения к нему)
     */
    Json generateConceptEditForm(
            IConceptInt concept, IRelationInt relation
    ) throws PlatformException {

        // 0 stands for "no relation" and is the key used for the editing and representation
        // lookups.
        final long relId = (relation != null) ? relation.getId() : 0;
        Json attributesEditSubForm = null;
        boolean showAttributesEditSubForm = false;
        Json relationEditSubForm = null;
        boolean showRelationEditSubForm = false;
        Json textEditSubForm = null;
        boolean showTextEditSubForm = false;

        IConceptInt edition = (IConceptInt) findInEditing(concept, relId);

        // When the edition has an "IfEl" successor, the external agent's interface replaces every
        // built-in subform. All subform fields stay null and the only button is Close.
        IConcept iFaceFromAgent = edition.getDirectSuccessorByMeta("IfEl");
        Json errorMsg = null;
        // The helpers set this mutable holder when they issue warnings. The save button then asks
        // for confirmation.
        EditViewHelper_Stem.Container<Boolean> showWarningForSaveButton = new EditViewHelper_Stem.Container<>(false);

        if (iFaceFromAgent == null) {

            IConcept errorMessage = edition.getDirectSuccessorByMeta("сообщение об ошибке");
            String errorMessageStr = "";
            if (errorMessage != null) {
                errorMessageStr = (String) errorMessage.getValue();
            }

            //get previuos or default values
            ConceptType conceptType = concept.getType();

            String previousNameOrValue = getConceptNameOrValueWithSortBlob(concept);
            // The name or value is taken from the edition if entered, otherwise from the linked
            // original concept, otherwise from the concept itself. A linked original also marks
            // the concept as a dependent clone.
            IConcept originalConceptFromLocal = edition.getSingleLinkedSuccessorByMetaPath("исходное понятие");
            boolean isDependClone = originalConceptFromLocal != null;
            IConcept previousConceptNameOrValue = edition.getDirectSuccessorByMeta("имя или значение понятия");
            if (previousConceptNameOrValue != null) {
                previousNameOrValue = (String) previousConceptNameOrValue.getValue();
            } else {
                if (originalConceptFromLocal != null) {
                    previousNameOrValue = getConceptNameOrValueWithSortBlob(originalConceptFromLocal);
                }
            }

            // специфично для терминальных концептов-сортов
            String previousSortStr = conceptType == ConceptType.TERMINAL_SORT ? concept.getValueType().toHumanString() : null;

            String previousConceptCommentStr = concept.getComment();

            // Without a relation, the specifier and comment are empty and all three restrictor
            // flags are false.
            String previousRelationSpecifierStr = relation != null ? relation.getEndSp().toString() : "";
            String previousRelationCommentStr = relation != null ? relation.getComment() : "";
            boolean previousRefRestrictorValue = relation != null && relation.isMarkedCreateLinkWhenGenerate();
            boolean previousNewRestrictorValue = relation != null && relation.isMarkedCreateConceptWhenGenerate();
            boolean previousCloneRestrictorValue = relation != null && relation.isMarkedCreateClonedConceptWhenGenerate();

            boolean isMetaEditing = relation != null ? isMetaEditing(relation.getMetaRelation()) : isMetaEditing(null);
            // The target meta concept is the meta relation's end, or, without a relation, the
            // generator's meta concept.
            IConcept metaConcept = relation != null ? relation.getMetaRelationEnd() : concept.getGenerator().getMetaConcept();
            IConceptInt grammarConcept = null;
            // grammarConcept is assigned only when the first two conditions hold, because of
            // short-circuiting. It is non-null exactly when showTextEditSubForm is true here.
            showTextEditSubForm = !isMetaEditing && hasLookupTables && (grammarConcept = getLookupTableGrammar(metaConcept)) != null; //only if target metaConcept has grammar
            if (showTextEditSubForm) {
                boolean isDefaultViewStruct = grammarConcept.getDirectSuccessor("структурный вид") != null;
                // && binds tighter than ||. With a structural default view, the text subform
                // appears only if the concept is in the text representation list. Otherwise it
                // appears unless the concept is in the structural list.
                showTextEditSubForm =
                                !isDefaultViewStruct && findInStructRepresentationList(concept, relId) == null ||
                                isDefaultViewStruct && findInTextRepresentationList(concept, relId) != null;
            }
            String previousTextStr = "";
            if (showTextEditSubForm) {
                // This is the text synthesized from the concept's current content. Previously
                // entered text replaces it on error.
                previousTextStr = synthesizeText(grammarConcept, metaConcept, concept);
            }

            // An error message means the form is being shown again after a failed save. The values
            // the user entered are kept in the edition and override the stored ones, so the input
            // is not lost.
            if (errorMessage != null) {

                //get from previously entered data
                IConcept previousConceptSortOrValueType = edition.getDirectSuccessorByMeta("сорт-тип");
                if (previousConceptSortOrValueType != null) {
                    previousSortStr = (String) previousConceptSortOrValueType.getValue();
                }
                IConcept previousConceptComment = edition.getDirectSuccessorByMeta("комментарий понятия");
                if (previousConceptComment != null) {
                    previousConceptCommentStr = (String) previousConceptComment.getValue();
                }
                IConcept previousRelationSpecifier = edition.getDirectSuccessorByMeta("спецификатор");
                if (previousRelationSpecifier != null) {
                    previousRelationSpecifierStr = (String) previousRelationSpecifier.getValue();
                }
                IConcept previousRelationRefRestrictor = edition.getDirectSuccessorByMeta("ограничитель ссылка");
                if (previousRelationRefRestrictor != null) {
                    previousRefRestrictorValue = (boolean) previousRelationRefRestrictor.getValue();
                }
                IConcept previousRelationNewRestrictor = edition.getDirectSuccessorByMeta("ограничитель новый");
                if (previousRelationNewRestrictor != null) {
                    previousNewRestrictorValue = (boolean) previousRelationNewRestrictor.getValue();
                }
                IConcept previousRelationCloneRestrictor = edition.getDirectSuccessorByMeta("ограничитель клон");
                if (previousRelationCloneRestrictor != null) {
                    previousCloneRestrictorValue = (boolean) previousRelationCloneRestrictor.getValue();
                }
                IConcept previousRelationComment = edition.getDirectSuccessorByMeta("комментарий отношения");
                if (previousRelationComment != null) {
                    previousRelationCommentStr = (String) previousRelationComment.getValue();
                }
                IConcept previousText = edition.getDirectSuccessorByMeta("текст содержания понятия");
                if (previousText != null) {
                    previousTextStr = (String) previousText.getValue();
                }

                // The user-supplied message is appended directly after the translated "Ошибка"
                // prefix.
                errorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessageStr));
            }

            // Attributes are editable only at the first unfolded occurrence of the concept. That
            // occurrence must match this relId, and the concept must belong to the current
            // concept's inforesource.
            showAttributesEditSubForm = findFirstInUnfolded(concept).is(findInUnfolded(concept, relId)) &&
                    concept.getInforesource().is(currentConcept.getInforesource());
            // The relation subform appears only in meta editing, and never for the relation to the
            // current concept. Without a relation, relId is 0 and is compared as is.
            showRelationEditSubForm = isMetaEditing && getInRelationToCurrentConcept() != relId;

            if (showAttributesEditSubForm) {
                //form to define what this concept is
                Json conceptComment = uij.jsec(
                        uij.jtext($$.$$("комментарий")),
                        uij.jklass("iwe-multiline-input", uij.jtextarea("concept_comment", getTranslation(previousConceptCommentStr), false))
                );

                boolean canEditConceptNameOrValue = canEditConceptNameOrValue(relation);

                switch (conceptType) {

                    case ROOT:
                        // The root's name cannot be changed, so only its comment is editable. The
                        // hidden cId/rId parameters identify the target on submit.
                        attributesEditSubForm = uij.jblocks(
                                uij.jadditionalParams(ui.params("cId", concept.getId(), "rId", relId)),
                                uij.jtext($$.$$("Атрибуты")),
                                uij.jtext($$.$$("имя неизменяемое")+"'" + concept.getName() + "'" +
                                        $$.$$("(не может быть изменено)")
                                ),
                                conceptComment
                        );
                        break;

                    case NONTERMINAL:
                        attributesEditSubForm = getNonterminalAttributesEditSubForm(concept, relation, relId,
                                isMetaEditing, canEditConceptNameOrValue, previousNameOrValue, isDependClone,
                                conceptComment, showWarningForSaveButton);
                        break;

                    case TERMINAL_SORT:
                        attributesEditSubForm = getTerminalSortAttributesEditSubForm(concept, relation, relId,
                                isMetaEditing, previousNameOrValue, previousSortStr, isDependClone,
                                conceptComment, showWarningForSaveButton);
                        break;

                    case TERMINAL_VALUE:
                        attributesEditSubForm = getTerminalValueAttributesEditSubForm(concept, relation, relId,
                                isMetaEditing, canEditConceptNameOrValue, previousNameOrValue, isDependClone,
                                conceptComment, showWarningForSaveButton);
                        break;

                    // Other types get no attributes subform, while showAttributesEditSubForm stays
                    // true.
                    default:
                        break;
                }

            }

            if (showRelationEditSubForm) {
                relationEditSubForm = getRelationEditSubForm(concept, relation, relId, showAttributesEditSubForm,
                        previousRefRestrictorValue, previousNewRestrictorValue, previousCloneRestrictorValue,
                        previousRelationSpecifierStr, previousRelationCommentStr, showWarningForSaveButton);

            }

            if (showTextEditSubForm) {
                textEditSubForm = getTextInputEditSubForm(previousTextStr);
            }

        }

        Json buttons;
        if (iFaceFromAgent == null) {
            // Save and reset appear only when the attributes or relation subform is shown. A
            // text-only form gets just Cancel.
            Json saveButton = (!showAttributesEditSubForm && !showRelationEditSubForm) ? null :
                    ((showWarningForSaveButton.get())
                            //Предупреждение на кнопку
                            ? uij.jbutton("⚠️" + $$.$$("Сохранить"), "sed", null, false,
                                "Сохранить изменения?\\n⚠️Внимание! В соответствии с предупреждениями при сохранении изменений будут удалены или изменены фрагменты целевых информационных ресурсов")
                            : uij.jbutton($$.$$("Сохранить"), "sed"));
            Json resetButton = (!showAttributesEditSubForm && !showRelationEditSubForm) ? null :
                    uij.jreset($$.$$("rollback_button"));
            Json cancelButton = uij.jbutton($$.$$("Отменить"), "ced");
            buttons = uij.jsec(saveButton, resetButton, cancelButton);
        } else {
            buttons = uij.jbutton($$.$$("Закрыть"), "ced");
        }

        //header of edition form (instance/meta/relation edition)
        String editionFormHeader = "";
        String editionFormSubHeader = "";
        // In meta editing without either subform, the header stays empty.
        if (relation != null) {
            if (isMetaEditing(relation.getMetaRelation())) {
                if (showAttributesEditSubForm) {
                    editionFormHeader = "Редактирование понятия '" + getConceptNameOrValueTranslationOrShortBlob(concept, relation, getConceptNameOrValueWithSortBlob(concept)) + "'";
                } else {
                    if (showRelationEditSubForm) {
                        editionFormHeader = "Редактирование отношения от понятия '" +
                                getConceptNameOrValueTranslationOrShortBlob(
                                        relation.getBegin(), null, getConceptNameOrValueWithSortBlob(relation.getBegin())
                                        ) + "' к понятию '" + getConceptNameOrValueWithSortBlob(concept) + "'";
                    }
                }
            } else {
                IRelationInt metaRelation = relation.getMetaRelation();
                IConcept metaConcept = metaRelation.getEnd();
                editionFormSubHeader = metaRelation.getComment();
                // An empty meta relation comment falls back to the meta concept's comment. Only a
                // non-empty text is translated.
                if ("".equals(editionFormSubHeader)) {
                    editionFormSubHeader = metaConcept.getComment();
                    if (!"".equals(editionFormSubHeader)) {
                        editionFormSubHeader = getTranslation(editionFormSubHeader);
                    }
                } else {
                    editionFormSubHeader = getTranslation(editionFormSubHeader);
                }
                editionFormHeader = $$.$$(
                        "instance_edition_header",
                        "'"+getConceptNameOrValueTranslationOrShortBlob(metaConcept, metaRelation, getConceptNameOrValueWithSortBlob(metaConcept))+"'")
                        + (showTextEditSubForm ? $$.$$("text_form_content_descr") : "");
            }
        } else {
            // A missing relation means the initial concept of the inforesource is being edited.
            editionFormHeader = "Редактирование начального понятия единицы хранения '" + getCurrentInforesource().getName() + "'";
        }
        Json editFormSubTitle = null;
        if (!"".equals(editionFormSubHeader)) {
            editFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note")+": " + editionFormSubHeader));
        }

        return uij.jform("ConceptEditionForm",
                uij.jblocks(uij.jsec("iwe-bold", null, uij.jtext(editionFormHeader)), editFormSubTitle),
                (iFaceFromAgent == null) ? null : uij.jsec("iwe-external-edit-border", null,
                        uij.graphInterface(iFaceFromAgent)
                        , uij.jadditionalParams(ui.params("actionForExternalAgent", "edit")))
                ,
                attributesEditSubForm, relationEditSubForm,
                (!showAttributesEditSubForm && !showRelationEditSubForm && relation != null) ? uij.jadditionalParams(ui.params("cId", concept.getId(), "rId", relation.getId())):null,
                textEditSubForm,
                buttons,
                errorMsg
        );
    }

}

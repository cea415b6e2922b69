package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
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
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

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

    /**
     * Builds the attribute block for a nonterminal concept. The name is editable only when
     * canEditConceptNameOrValue is set; otherwise it is shown as fixed text. showWarning is only
     * ever set to true here, never reset, so a caller can collect warnings across several
     * sub-forms.
     */
    private Json getNonterminalAttributesEditSubForm(IConceptInt concept, IRelationInt relation, long relId, boolean
            isMetaEditing, boolean canEditConceptNameOrValue, String previousNameOrValue, boolean isDependClone, Json
            conceptComment, EditViewHelper_Stem.Container<Boolean> showWarning)
            throws PlatformException
    {
        // предупреждение о понятиях, которые будут изменены при сохранении метаинформации
        IConcept[] conceptsForModification = null;
        IRelationInt metaRelation = relation.getMetaRelation();
        // Short-circuit matters here: the meta editor is queried only when the name is editable
        // during meta editing. Otherwise conceptsForModification stays null, which is fine because
        // it is read only when showNote is true.
        boolean showNote = (canEditConceptNameOrValue && isMetaEditing &&
                ((conceptsForModification = concept.getMetaEditor().getConceptsForModification(concept.getName()))
                        .length > 0));
        // Stays empty when no relations are violated, so the warning text below simply gets
        // nothing appended.
        String violatedRelationsInfo = "";
        if (showNote)
        {
            showWarning.set(true);
            IRelation[] violatedRelations = concept.getMetaEditor().getViolatedRelations(concept.getName());
            if (violatedRelations.length > 0)
            {
                violatedRelationsInfo = getViolatedRelationsInfo(violatedRelations);
            }
        }
        // The two boolean flags passed to the name field always complement each other. In meta
        // editing they follow isDependClone alone. Outside it, isMetaEditing=false,
        // isDependClone=false and a meta relation marked create-when-generate give false, true.
        // The cancel-clone button appears under the same condition as the first flag's
        // complement's counterpart, isDependClone (plus the mark outside meta editing). Both casts
        // to IConceptInt throw if the meta concept or relation end is of another kind.
        return uij.jblocks(uij.jadditionalParams(ui.params("cId", concept.getId(), "rId", relId,
                "required_field", defineRequiredField(relation, "name"))), uij.jtext($$.$$("Атрибуты")),
                (canEditConceptNameOrValue) ? uij.jsec(uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
                        uij.jklass("iwe-singleline-input", uij.jtextfield("concept_name", previousNameOrValue,
                                true, (isMetaEditing) ? (isDependClone) : (isDependClone ||
                                        !metaRelation.isMarkedCreateConceptWhenGenerate()),
                                (isMetaEditing) ? (!isDependClone) : (!isDependClone &&
                                        metaRelation.isMarkedCreateConceptWhenGenerate()))),
                        ((isMetaEditing ||
                                metaRelation.isMarkedCreateClonedConceptWhenGenerate() ||
                                isDependClone) ?
                                (uij.jiconButton("iwe-open-dep-clone", "olnk",
                                        $$.$$("start_create_dep_clone_hint"), ui.params(
                                                "cId", concept.getId(),
                                                "mcId", ((IConceptInt) concept.getGenerator().getMetaConcept()).getId(),
                                                "mrId", metaRelation.getId(),
                                                "emcI", ((IConceptInt) metaRelation.getEnd()).getId(), "mode", "depc"
                                        ))) : null),
                        (((isMetaEditing) ? isDependClone : (isDependClone &&
                                metaRelation.isMarkedCreateConceptWhenGenerate())) ?
                                uij.jiconButton("iwe-cancel-dep-clone", "ccln",
                                        $$.$$("cancel_dep_clone_hint"), ui.params(
                                                "cId", concept.getId(),
                                                "mrId", metaRelation.getId(), "mode", "edit"
                                        )) : null),
                        (showNote ? uij.jklass("iwe-error", uij.jtext($$.$$("(предупреждение)")
                                        + " \u26A0\uFE0F",
                                $$.$$("при сохранении исходного спецификатора")
                                        + getModifiedConceptsInfo(conceptsForModification)
                                        + violatedRelationsInfo)) : null)
                ) : uij.jtext($$.$$("имя неизменяемое") + "'" + concept.getName() + "'" + $$.$$(
                        "(не может быть изменено)")), conceptComment);
    }

    /**
     * Builds the attribute block for a terminal sort. Unlike the other two forms, the name is
     * always editable, and the cancel-clone button depends on isDependClone alone, without
     * checking the meta relation mark.
     */
    private Json getTerminalSortAttributesEditSubForm(IConceptInt concept, IRelationInt relation, long relId, boolean
            isMetaEditing, String previousNameOrValue, String previousSortStr, boolean isDependClone, Json
            conceptComment, EditViewHelper_Stem.Container<Boolean> showWarning)
            throws PlatformException
    {
        IRelationInt metaRelation = relation.getMetaRelation();
        // May be null. It is placed into the block list as is, and a non-null value also raises
        // the shared warning flag.
        Json sortModificationInfo = getSortModificationInfo(concept);
        if (sortModificationInfo != null)
        {
            showWarning.set(true);
        }
        return uij.jblocks(uij.jadditionalParams(ui.params("cId", concept.getId(), "rId", relId,
                "required_field", defineRequiredField(relation, "name"))), uij.jtext($$.$$("Атрибуты")),
                uij.jsec(uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
                        uij.jklass("iwe-singleline-input", uij.jtextfield("concept_name", previousNameOrValue, true,
                                (isMetaEditing) ? (isDependClone) : (isDependClone ||
                                        !metaRelation.isMarkedCreateConceptWhenGenerate()),
                                (isMetaEditing) ? (!isDependClone) : (!isDependClone &&
                                        metaRelation.isMarkedCreateConceptWhenGenerate()))),
                        ((isMetaEditing ||
                                metaRelation.isMarkedCreateClonedConceptWhenGenerate() ||
                                isDependClone) ?
                                (uij.jiconButton("iwe-open-dep-clone", "olnk",
                                        $$.$$("start_create_dep_clone_hint"), ui.params(
                                                "cId", concept.getId(),
                                                "mcId", ((IConceptInt) concept.getGenerator().getMetaConcept()).getId(),
                                                "mrId", metaRelation.getId(),
                                                "emcI", ((IConceptInt) metaRelation.getEnd()).getId(), "mode", "depc"
                                        ))) : null),
                        ((isDependClone ?
                                (uij.jiconButton("iwe-cancel-dep-clone", "ccln",
                                        $$.$$("cancel_dep_clone_hint"), ui.params("cId", concept.getId(),
                                                "mrId", metaRelation.getId(), "mode", "edit")
                                )) : null))),
                uij.jsec(uij.jtext("\u2022 " + $$.$$("сорт")), uij.jspace(), uij.jselect("concept_sort", null, false,
                        getOptionsWithAllValueTypes(previousSortStr))), sortModificationInfo,
                conceptComment);
    }

    /**
     * Builds the attribute block for a terminal value. The value type is always shown read-only.
     * required_field is "value" here, not "name".
     */
    private Json getTerminalValueAttributesEditSubForm(IConceptInt concept, IRelationInt relation, long relId, boolean
            isMetaEditing, boolean canEditConceptNameOrValue, String previousNameOrValue, boolean isDependClone, Json
            conceptComment, EditViewHelper_Stem.Container<Boolean> showWarning)
            throws PlatformException
    {
        // предупреждение о понятиях, которые будут изменены при сохранении метаинформации
        IConcept[] conceptsForModification = null;
        // Modified concepts are looked up by the concept's stringed value rather than its name.
        // Same short-circuit rule as for nonterminals: conceptsForModification stays null unless
        // showNote is true.
        boolean showNote = (canEditConceptNameOrValue && isMetaEditing &&
                ((conceptsForModification = concept.getMetaEditor()
                        .getConceptsForModification(DataConverter.getConceptStringedValue(concept))).length > 0));
        String violatedRelationsInfo = "";
        IRelationInt metaRelation = relation.getMetaRelation();
        if (showNote)
        {
            showWarning.set(true);
            IRelation[] violatedRelations = concept.getMetaEditor()
                    .getViolatedRelations(DataConverter.getConceptStringedValue(concept));
            if (violatedRelations.length > 0)
            {
                violatedRelationsInfo = getViolatedRelationsInfo(violatedRelations);
            }
        }
        // Left null when the value cannot be edited. It is used only in the editable branch below.
        Json inputValueForm = null;
        if (canEditConceptNameOrValue)
        {
            switch (concept.getValueType())
            {
                case BLOB:
                {
                    // A null or empty previous value shows a fixed placeholder instead of a file
                    // name. That placeholder is not passed through $$.
                    inputValueForm = uij.jupload("file", $$.$$("Загрузить"),
                            (previousNameOrValue == null || "".equals(previousNameOrValue)) ? ("Файл не выбран") :
                                    (previousNameOrValue), ui.params(
                            "act", "led", "cId", concept.getId(), "rId", relId));
                    break;
                }
                case INTEGER:
                {
                    // INTEGER, BOOLEAN and DATE inputs take only the first of the two flags used
                    // by the text fields.
                    inputValueForm = uij.jintfield("concept_value", previousNameOrValue,
                            (((isMetaEditing) ? (isDependClone) : (isDependClone ||
                                    !metaRelation.isMarkedCreateConceptWhenGenerate()))));
                    break;
                }
                case BOOLEAN:
                {
                    inputValueForm = uij.jselect("concept_value", null,
                            (((isMetaEditing) ? (isDependClone) : (isDependClone ||
                                    !metaRelation.isMarkedCreateConceptWhenGenerate()))),
                            getOptionsWithBooleanValues(previousNameOrValue));
                    break;
                }
                case DATE:
                {
                    // A null or empty previous value defaults the picker to the current date. Any
                    // other value must parse with DataConverter.str2date.
                    inputValueForm = uij.jdatetime("concept_value",
                            (previousNameOrValue != null && !"".equals(previousNameOrValue)) ?
                                    DataConverter.str2date(previousNameOrValue) : (new Date()),
                            (((isMetaEditing) ? (isDependClone) : (isDependClone ||
                                    !metaRelation.isMarkedCreateConceptWhenGenerate()))));
                    break;
                }
                default:
                {
                    // Any value type not listed above falls back to a single-line text field with
                    // both complementary flags.
                    inputValueForm = uij.jklass("iwe-singleline-input", uij.jtextfield("concept_value",
                            previousNameOrValue, true,
                            (((isMetaEditing) ? (isDependClone) : (isDependClone ||
                                    !metaRelation.isMarkedCreateConceptWhenGenerate()))),
                            (isMetaEditing) ? (!isDependClone) : (!isDependClone &&
                                    metaRelation.isMarkedCreateConceptWhenGenerate())));
                }
            }
        }
        // When the value is not editable, it is displayed through the translation or short-blob
        // helpers rather than as the raw stored value.
        return uij.jblocks(uij.jadditionalParams(ui.params("cId", concept.getId(), "rId", relId,
                "required_field", defineRequiredField(relation, "value"))), uij.jtext($$.$$("Атрибуты")),
                uij.jtext($$.$$("тип значения неизменяемый") + "'" + $$.$$(concept.getValueType().toHumanString()) + "'" + $$
                        .$$("(не может быть изменено)")),
                (canEditConceptNameOrValue) ? uij.jsec(uij.jtext($$.$$("значение"),
                        $$.$$("обязательно для заполнения")), inputValueForm,
                        ((isMetaEditing ||
                                metaRelation.isMarkedCreateClonedConceptWhenGenerate() ||
                                isDependClone) ?
                                (uij.jiconButton("iwe-open-dep-clone", "olnk",
                                        $$.$$("start_create_dep_clone_hint"), ui.params("cId", concept.getId(),
                                                "mcId", ((IConceptInt) concept.getGenerator().getMetaConcept()).getId(),
                                                "mrId", metaRelation.getId(), "emcI",
                                                ((IConceptInt) metaRelation.getEnd()).getId(),
                                                "mode", "depc"
                                        ))) : null),
                        (((isMetaEditing) ? isDependClone : (isDependClone &&
                                metaRelation.isMarkedCreateConceptWhenGenerate())) ?
                                uij.jiconButton("iwe-cancel-dep-clone", "ccln",
                                        $$.$$("cancel_dep_clone_hint"), ui.params("cId", concept.getId(),
                                                "mrId", metaRelation.getId(), "mode", "edit")
                                ) : null),
                        (showNote ? uij.jklass("iwe-error", uij.jtext($$.$$("(предупреждение)")
                                        + " \u26A0\uFE0F",
                                $$.$$("при сохранении исходного спецификатора ")
                                        + getModifiedConceptsInfo(conceptsForModification)
                                        + violatedRelationsInfo)) : null)
                ) : uij.jtext($$.$$("значение неизменяемое") + "'" + getConceptNameOrValueTranslationOrShortBlob(concept,
                        relation, getConceptNameOrValueWithSortBlob(concept)) +
                        "'" + $$.$$("(не может быть изменено)")), conceptComment);
    }

/**
 * Adds the relation sub-form to the edit-view helper chain. The uij builders and iruoRootId come
 * from its supertypes.
 */

    /**
     * Builds the edit sub-form for relation r of cParent. It contains a specifier select, the
     * LINK_ONLY, NEW_ONLY and CLONE_ONLY checkboxes, optional modification warnings and a comment
     * area. The field names relation_specifier and relation_comment and the restrictor names are
     * the keys the submitted form carries.
     */
    private Json getRelationEditSubForm(IConceptInt cParent, IRelationInt r, long rId,
                                        boolean isAttributesTab, boolean isRefRst, boolean isNewRst, boolean isCrnRst,
                                        String endSpStr, String rComment, EditViewHelper_Stem.Container<Boolean> hasFrameWarnings) throws PlatformException {
        // This one flag locks NEW_ONLY and CLONE_ONLY below and suppresses the restrictor
        // modification warning.
        boolean isCParentIrouRoot = cParent.is(iruoRootId);
        // Each of these is assigned on every path before use. A new branch must assign all of
        // them, including null, or the method stops compiling.
        Json rSec_modifiers,
             rSec_modifyWarning, rSec_modifyWarning2,
             rSec_comment;
        ConceptType parentType = cParent.getType();
        // A TERMINAL_VALUE parent never gets an editable CLONE_ONLY or a restrictor modification
        // warning. The disabled checkbox names LINK_ONLY, NEW_ONLY and LINK_NEW as the restrictors
        // allowed for that type.
        boolean notTerminalValue = ConceptType.TERMINAL_VALUE != parentType;
        IRelationInt metaRel = r.getMetaRelation();

        // A meta-information parent gets a specifier list chosen by getNeededStringedRelSpecs and
        // editable restrictors. Any other parent falls to the target-information branch with a
        // short, fixed list.
        if (cParent.isMetaInformation()) {
            // The note stays null except for a ROOT or NONTERMINAL parent that is not the
            // iruoRootId root. It is passed as the last section element in every meta-information
            // branch except TERMINAL_SORT.
            Json note = null;
            if (ConceptType.ROOT == parentType || ConceptType.NONTERMINAL == parentType) {
                // For the iruoRootId root only LINK_ONLY stays editable. NEW_ONLY and CLONE_ONLY
                // are rendered unchecked and disabled, with the hint about LINK_ONLY versus PROXY.
                // The specifier list is built with the flag set to true.
                if  (isCParentIrouRoot) {
                    rSec_modifiers = uij.jsec(
                            uij.jtext(Strings.text("спецификатор - ограничители")),
                            uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, true)),
                            uij.jtext(" - "),
                            uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                            uij.jspace(),
                            uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, Strings.text(
                                    "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                    + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят")),
                            uij.jspace(),
                            notTerminalValue ? !isCParentIrouRoot
                                    ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                                    : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                        "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                        + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                                   : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                        + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                            note);
                } else {
                    // The note lists the combination rules a user must follow: a NOT_EMPTY_SEQ or
                    // NOT_EMPTY_SEQ_MM specifier allows only NEW_ONLY, a COPY or COPY_MM specifier
                    // requires CLONE_ONLY to be cleared, and a PROXY specifier requires every
                    // restrictor to be cleared. This form only shows the rules next to the
                    // controls and does not enforce them.
                    note = uij.jklass("iwe-error", uij.jtext(" \uD83D\uDDA2", "1. При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ
                            + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM + " только ограничитель '" + RelationRestrictorType.NEW_ONLY
                            + "' должен быть установлен (остальные должны быть сняты). \n2. При выборе спецификатора "
                            + RelationSpecifierType.COPY + " или " + RelationSpecifierType.COPY_MM + " ограничитель '" + RelationRestrictorType.CLONE_ONLY
                            + "' должен быть снят. \n3. При выборе спецификатора " + RelationSpecifierType.PROXY
                            + " все ограничители должны быть сняты."));
                    rSec_modifiers = uij.jsec(
                            uij.jtext(Strings.text("спецификатор - ограничители")),
                            uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, false)),
                            uij.jtext(" - "),
                            uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                            uij.jspace(),
                            uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), isNewRst, false, RelationRestrictorType.NEW_ONLY.prompt()),
                            uij.jspace(),
                            notTerminalValue ? !isCParentIrouRoot
                                    ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                                    : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                        "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                        + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                                    : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                        + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                            note);
                }
            } else if (ConceptType.TERMINAL_SORT == parentType) {
                // A TERMINAL_SORT parent carries its own hint. It adds that NOT_EMPTY_SEQ or
                // NOT_EMPTY_SEQ_MM also requires the INTEGER sort. NEW_ONLY is locked only for the
                // iruoRootId root.
                rSec_modifiers =
                        uij.jsec(
                        uij.jtext(Strings.text("спецификатор - ограничители")),
                        uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, isCParentIrouRoot)),
                        uij.jtext(" - "),
                        uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                        uij.jspace(),
                        !isCParentIrouRoot
                                ? uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), isNewRst, false, RelationRestrictorType.NEW_ONLY.prompt())
                                : uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, Strings.text(
                                    "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                    + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят")),
                        uij.jspace(),
                        notTerminalValue ? !isCParentIrouRoot
                                ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                                : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                    "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                    + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                                : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                    + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                        uij.jklass("iwe-error",  uij.jtext(" \uD83D\uDDA2", "При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ
                                + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM + " только ограничитель '" + RelationRestrictorType.NEW_ONLY
                                + "' должен быть установлен (остальные должны быть сняты). В качестве сорта понятия при этом должен быть выбран '"
                                + ValueType.INTEGER.toHumanString() + "' (остальные сорта недопустимы)."))
                );
            }
            else
                rSec_modifiers = uij.jsec(
                    uij.jtext(Strings.text("спецификатор - ограничители")),
                    uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, isCParentIrouRoot)),
                    uij.jtext(" - "),
                    uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                    uij.jspace(),
                    !isCParentIrouRoot
                            ? uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), isNewRst, false, RelationRestrictorType.NEW_ONLY.prompt())
                            : uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, Strings.text(
                                "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят")),
                    uij.jspace(),
                    notTerminalValue ? !isCParentIrouRoot
                            ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                            : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                            : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                    note);
        }
        else {
            List<Json> options = new ArrayList<>();
            // with alternatives only every second specifier is offered
            boolean isSepOptions = metaRel.getEndSp() != RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
            // Options are taken by position from RelationSpecifierType.values(). With step 1 the
            // list offers values()[0] and values()[1]; with step 2 it offers only values()[0].
            // Reordering the enum constants changes which specifiers appear here.
            int maxNumOfSpecifiers = 2, step = isSepOptions ? 1 : 2;
            String specifierType;
            for (int i = 0; i < maxNumOfSpecifiers; i += step) {
                specifierType = RelationSpecifierType.values()[i].toString();
                // An option is preselected when its name equals endSpStr. endSpStr must be
                // non-null here because equals is called on it.
                options.add(uij.jklass("iwe-option", uij.joption(specifierType, specifierType, RelationSpecifierType.values()[i].prompt(), endSpStr.equals(specifierType))));
            }
            // From meta-information into target information the restrictors are fixed: LINK_ONLY
            // is checked and locked, and NEW_ONLY and CLONE_ONLY are unchecked and locked.
            rSec_modifiers = uij.jsec(
                    uij.jtext(Strings.text("спецификатор - ограничители")),
                    uij.jselect("relation_specifier", options.toArray(new Json[options.size()])),
                    uij.jtext(" - "),
                    uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), true, true, "Снять невозможно: при ссылке из метаинформации " +
                            "на понятие из целевой информации допустим только ограничитель '" + RelationRestrictorType.LINK_ONLY.toHumanString() + '\''),
                    uij.jspace(),
                    uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, "Установить невозможно: при ссылке из метаинформации " +
                            "на понятие из целевой информации допустим только ограничитель '" + RelationRestrictorType.LINK_ONLY.toHumanString() + '\''),
                    uij.jspace(),
                    uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно: при ссылке из метаинформации " +
                            "на понятие из целевой информации допустим только ограничитель '" + RelationRestrictorType.LINK_ONLY.toHumanString() + '\''));
        }

        // A null result means no specifier warning. hasFrameWarnings is only ever set to true
        // here, never back to false, so a warning raised earlier by the same caller survives.
        Json changedModifiersWarning = getSpecifierModificationInfo(r),
                changedModifiersWarning2 = null;
        if (changedModifiersWarning != null) {
            rSec_modifyWarning = changedModifiersWarning;
            hasFrameWarnings.set(true);
        }
        else
            rSec_modifyWarning = null;

        // The restrictor warning is looked up only where CLONE_ONLY can be edited: not for a
        // TERMINAL_VALUE parent and not for the iruoRootId root.
        if (notTerminalValue) {
            if (! isCParentIrouRoot) {
                changedModifiersWarning2 = getRestrictorModificationInfo(r);
                if (changedModifiersWarning2 != null) {
                    rSec_modifyWarning2 = changedModifiersWarning2;
                    hasFrameWarnings.set(true);
                } else
                    rSec_modifyWarning2 = null;
            }
            else
                rSec_modifyWarning2 = null;
        }
        else
            rSec_modifyWarning2 = null;

        // The textarea shows getTranslation of rComment, not the raw comment, under the field name
        // relation_comment.
        rSec_comment = uij.jsec(uij.jtext(Strings.text("комментарий")),
                uij.jklass("iwe-multiline-input", uij.jtextarea("relation_comment", getTranslation(rComment), false)));

        // The warning slots may be null when there is nothing to warn about. The cId and rId
        // parameters are attached only outside the attributes tab.
        return uij.jblocks(isAttributesTab ? uij.jtext(Strings.text("Входящее отношение")) : uij.jtext(Strings.text("Атрибуты")),
                rSec_modifiers, rSec_modifyWarning, rSec_modifyWarning2, rSec_comment,
                ! isAttributesTab ? uij.jadditionalParams(ui.params("cId", cParent.getId(), "rId", rId)) : null);
    }

	private Json getTextInputEditSubForm(String previousTextStr) throws PlatformException {
		return uij.jsec(
			uij.jblocks(
				uij.jtext("Содержание:"),
				uij.jklass("iwe-multiline-input",
					uij.jtextarea("text_input", previousTextStr, false))));
	}

	/**
	 * Builds the concept-creation form. The generation record keeps the user's earlier input.
	 * Comments, specifier, restrictors and text are read back only when that record holds an error
	 * message, so a failed attempt is shown again already filled in.
	 */
	Json generateConceptGenerateForm(IConceptInt concept, IRelationInt metaRelation) throws PlatformException {
		Json generateButton = uij.jbutton($$.$$("Создать"), "sgen");
		Json cancelButton = uij.jbutton($$.$$("Отменить"), "cgen");
		boolean isMetaEditing = isMetaEditing(metaRelation);
		Json resetButton = uij.jreset($$.$$(isMetaEditing ? "reset_button" : "clear_button"));
		Json buttons = uij.jsec(
			generateButton,
			resetButton,
			cancelButton);
		Json otherContent = null, conceptComment, additionalParams;
		additionalParams = getAdditionalParams(concept, metaRelation, null);
		IConcept generation = findInGeneration(concept, metaRelation.getId());
		// A linked source concept marks a dependent clone. Its name and value type then prefill
		// empty fields.
		IConcept originalConcept = ((IConceptInt) generation).getSingleLinkedSuccessorByMetaPath("исходное понятие");
		boolean isDependClone = (originalConcept != null);
		IConcept errorMessage = ((IConceptInt) generation).getDirectSuccessorByMeta("сообщение об ошибке");
		String errorMessageStr = "";
		if (errorMessage != null)
			errorMessageStr = (String)errorMessage.getValue();
		IConceptInt conceptType = ((IConceptInt) generation).getDirectSuccessor("тип порождаемого понятия");
		String conceptTypeStr = "";
		if (conceptType != null) {
			// The type concept must have at least one direct successor. On an empty array the [0]
			// access throws. The first successor's value is the type string compared later, such
			// as "tval".
			IConcept temp = conceptType.getDirectSuccessors()[0];
			conceptTypeStr = (String)temp.getValue();
		}
		String previousNameOrValue = "";
		IConcept previousConceptNameOrValue = ((IConceptInt) generation).getDirectSuccessorByMeta("имя или значение понятия");
		if (previousConceptNameOrValue!=null)
			previousNameOrValue = (String)previousConceptNameOrValue.getValue();
		else if (isDependClone)
			previousNameOrValue = getConceptNameOrValueWithSortBlob(originalConcept);
		String previousSortOrValueTypeStr = null;
		IConcept previousConceptSortOrValueType = ((IConceptInt) generation).getDirectSuccessorByMeta("сорт-тип");
		if(previousConceptSortOrValueType!=null)
			previousSortOrValueTypeStr = (String)previousConceptSortOrValueType.getValue();
		else if ((isDependClone) && "tval".equals(conceptTypeStr))
			if (ConceptType.TERMINAL_VALUE == originalConcept.getType())
				previousSortOrValueTypeStr = originalConcept.getValueType().toHumanString();
			else
				previousSortOrValueTypeStr = ValueType.STRING.toHumanString();
		String previousConceptCommentStr = "";
		String previousRelationSpecifierStr = null;
		String previousRelationCommentStr = "";
		String previousTextStr = "";
		boolean getPreviousRestrictors = false;
		boolean previousRefRestrictorValue = false, previousNewRestrictorValue = false, previousCloneRestrictorValue = false;
		Json errorMsg = null;
		// Without an error message, the restore flag stays false and every prefill keeps its
		// default.
		if (errorMessage!=null) {
			IConcept previousConceptComment = ((IConceptInt) generation).getDirectSuccessorByMeta("комментарий понятия");
			if (previousConceptComment!=null)
				previousConceptCommentStr = (String)previousConceptComment.getValue();
			IConcept previousRelationSpecifier = ((IConceptInt) generation).getDirectSuccessorByMeta("спецификатор");
			if (previousRelationSpecifier!=null)
				previousRelationSpecifierStr = (String)previousRelationSpecifier.getValue();
			IConcept previousRelationRefRestrictor = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель ссылка");
			if (previousRelationRefRestrictor!=null)
				previousRefRestrictorValue = (Boolean)previousRelationRefRestrictor.getValue();
			IConcept previousRelationNewRestrictor = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель новый");
			if (previousRelationNewRestrictor!=null)
				previousNewRestrictorValue = (Boolean)previousRelationNewRestrictor.getValue();
			IConcept previousRelationCloneRestrictor = ((IConceptInt) generation).getDirectSuccessorByMeta("ограничитель клон");
			if (previousRelationCloneRestrictor!=null)
				previousCloneRestrictorValue = (Boolean)previousRelationCloneRestrictor.getValue();
			// Set even when no restrictor concept was found. Missing restrictors then count as
			// false rather than "not restored".
			getPreviousRestrictors = true;
			IConcept previousRelationComment = ((IConceptInt) generation).getDirectSuccessorByMeta("комментарий отношения");
			if (previousRelationComment!=null)
				previousRelationCommentStr = (String)previousRelationComment.getValue();
			IConcept previousText = ((IConceptInt) generation).getDirectSuccessorByMeta("текст содержания понятия");
			if (previousText!=null)
				previousTextStr = (String)previousText.getValue();
			errorMsg = uij.jklass("iwe-error", uij.jtext($$.$$("Ошибка") + errorMessageStr));
		}
		conceptComment = uij.jsec(
			uij.jtext($$.$$("комментарий")),
			uij.jklass("iwe-multiline-input",
				uij.jtextarea("concept_comment", previousConceptCommentStr, false)));
		if (isMetaEditing) {
			otherContent = getGenerateContentForMetaEditing(conceptTypeStr, previousNameOrValue, previousSortOrValueTypeStr,
				concept, metaRelation, previousRelationSpecifierStr,
				conceptComment,
				uij.jsec(
					uij.jtext($$.$$("комментарий")),
					uij.jklass("iwe-multiline-input",
						uij.jtextarea("relation_comment", previousRelationCommentStr, false))),
				getPreviousRestrictors,
				previousRefRestrictorValue, previousNewRestrictorValue, previousCloneRestrictorValue,
				isDependClone);
			// The meta-editing content already embeds the concept comment. Clearing it here keeps
			// the form from showing it twice.
			conceptComment = null;
		} else {
			IConcept metaConcept = metaRelation.getEnd();
			String metaConceptName = "'" + getConceptNameOrValueTranslationOrShortBlob(metaConcept, metaRelation, 
				getConceptNameOrValueWithSortBlob(metaConcept)) + "'";
			// The title comes from the relation comment, or else from the meta concept comment. It
			// is translated only when non-empty, so "" can still be tested below.
			String generateFormTitle = metaRelation.getComment();
			if ("".equals(generateFormTitle)) {
				generateFormTitle = metaConcept.getComment();
				if (!"".equals(generateFormTitle))
					generateFormTitle = getTranslation(generateFormTitle);
			} else
				generateFormTitle = getTranslation(generateFormTitle);
			// An interface supplied by an external agent replaces the whole form. Only a close
			// button is left, and the agent handles the generate action.
			IConcept iFaceFromAgent = ((IConceptInt) generation).getDirectSuccessorByMeta("IfEl");
			if (iFaceFromAgent != null) {
				Json generateFormSubTitle = null;
				if (!"".equals(generateFormTitle))
					generateFormSubTitle = 
						uij.jklass("iwe-concept-comment",
							uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
				otherContent = uij.jblocks(
					uij.jsec("iwe-bold", null,
						uij.jtext($$.$$("concept_instance_creation_msg", metaConceptName))),
					generateFormSubTitle,
					uij.jsec("iwe-external-generate-border", null,
						uij.graphInterface(iFaceFromAgent),
						uij.jadditionalParams(
							ui.params("actionForExternalAgent","generate"))));
				conceptComment = null;
				buttons = uij.jbutton($$.$$("Закрыть"), "cgen");
			} else {
				// For copy or sequence relations, only a copy that must create a link gets a
				// header. In every other case the content stays null and the concept comment is
				// kept.
				if ((metaRelation.isCopySp()) || (metaRelation.isSeqSp())) {
					if ((metaRelation.isCopySp()) && (metaRelation.mustCreateLink())) {
						String headerString = "Создание отношения к понятию " + metaConceptName;
						otherContent = uij.jsec("iwe-bold", null,
							uij.jtext("".equals(generateFormTitle) ? headerString : generateFormTitle));
						conceptComment = null;
					}
				} else {
					// A lookup-table grammar takes precedence over the concept-type switch and is
					// edited as a text name.
					if (hasLookupTables && getLookupTableGrammar(metaConcept) != null) {
						additionalParams = getAdditionalParams(concept, metaRelation, "name");
						otherContent = getOtherContentForTextInput(generateFormTitle, previousNameOrValue, previousConceptCommentStr,
								previousTextStr, metaConceptName);
						conceptComment = null;	
					} else {
						switch (metaConcept.getType()) {
							case NONTERMINAL:
							case ROOT:
								additionalParams = getAdditionalParams(concept, metaRelation, "name");
								otherContent = getOtherContentForNonterminal(generateFormTitle, previousNameOrValue,
									concept, metaRelation, metaConcept, metaConceptName, isDependClone);
								break;
							case TERMINAL_SORT:
								additionalParams = getAdditionalParams(concept, metaRelation, "value");
								otherContent = getOtherContentForTerminalSort(generateFormTitle, previousNameOrValue,
									concept, metaRelation, metaConcept, metaConceptName, isDependClone);
								break;
							// Other meta types get empty content and keep the additional params
							// built with a null field at the top.
							default:
								otherContent = uij.jspace();
								break;
						}
					}
				}
			}
		}
		return uij.jklass("iwe-concept-generation-form",
			uij.jform("ConceptGenerationForm",
				additionalParams,
				otherContent,
				conceptComment,
				buttons,
				errorMsg));
	}

/**
 * Builds the add-edit form for a concept of one of three types that is generated under a parent
 * concept through a meta relation.
 */

	/**
	 * To get add-edit view for a concept of specific type, which is created within parentConcept via metaRelation.
	 * @param conceptTypeStr - contains a code string specifying type of concept instance to be created ("nont", "tsrt" or "tval")
	 * @param previousNameOrValue - the prompt to be placed into 'name' or 'value' edit fields (depending on type)
	 * @param previousSortOrValueType - the prompt to be stated in particular field (depending on type)
	 * @param parentConcept - concept within which the new concept is created
	 * @param metaRelation - particular meta relation for concept to be created depending on parent concept
	 * @param previousSpecifier - previously selected specifier string (see RelationSpecifierType)
	 * @param conceptComment - content of block with some information for displaying it in add-edit content
	 * @param relationComment - content of block with some information for displaying it in add-edit content
	 * @param getPreviousRestrictors - whether the previous restrictor values are used for the restrictor checkboxes
	 * @return the aggregated content with concept edit form, or null for an unknown concept type
	 */
	private Json getGenerateContentForMetaEditing(String conceptTypeStr, String previousNameOrValue,
	       String previousSortOrValueType, IConceptInt parentConcept, IRelationInt metaRelation,
	       String previousSpecifier, Json conceptComment, Json relationComment, boolean getPreviousRestrictors,
	       boolean previousRestrictorRef, boolean previousRestrictorNew, boolean previousRestrictorClone,
	       boolean isDependClone) throws PlatformException {

		// Every branch sends the cTyp and required_field parameters with the form. The
		// open-dependent-clone button is always present and carries mode "depc" with the parent,
		// its meta concept, the meta relation and the relation's end. The cancel button appears
		// only when isDependClone is true and sends mode "generate"; otherwise a null entry is
		// passed in its place. A null conceptTypeStr throws NullPointerException at this switch.
		switch (conceptTypeStr) {
			// Without previous restrictors, LINK_ONLY and NEW_ONLY start checked while CLONE_ONLY
			// starts unchecked, because its condition is a conjunction rather than the disjunction
			// used for the other two. For example, getPreviousRestrictors false gives true, true,
			// false. Only this branch passes !isDependClone as a fifth argument to the name field.
			// The hint lists the specifier and restrictor combinations the user must keep, and
			// nothing in this form enforces them.
			case "nont":
				return
					// block 1
					uij.jblocks(
						uij.jadditionalParams(ui.params("cTyp", "nont", "required_field", "name")),
						// block 2
						uij.jsec("iwe-bold", null, uij.jtext($$.$$("Создание понятия типа") +
							$$.$$(ConceptType.NONTERMINAL.toString()))),
						// block 3
						uij.jtext($$.$$("Атрибуты")),
						uij.jsec(uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
								uij.jklass("iwe-singleline-input",
										uij.jtextfield("concept_name", previousNameOrValue, true/*some name must be defined*/, isDependClone, !isDependClone)
								),
								uij.jiconButton("iwe-open-dep-clone", "olnk",
										$$.$$("start_create_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(), "mcId",
												((IConceptInt) parentConcept.getGenerator().getMetaConcept()).getId(),
												"mrId", metaRelation.getId(),
												"emcI", ((IConceptInt) metaRelation.getEnd()).getId(),
												"mode", "depc")),
								(!isDependClone) ? null : uij.jiconButton("iwe-cancel-dep-clone",
										"ccln", $$.$$("cancel_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(),
												"mrId", metaRelation.getId(),
												"mode", "generate"))),
						// block 4 - conceptComment,
						conceptComment,
						// block 5
						uij.jtext($$.$$("Входящее отношение")),
						uij.jsec(
							uij.jtext($$.$$("спецификатор - ограничители")),
								uij.jselect("relation_specifier",
										getNeededStringedRelSpecs(ConceptType.NONTERMINAL,
												metaRelation.getEndSp(), previousSpecifier, false)
								),
								uij.jtext(" - "),
									uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorRef, false,
											RelationRestrictorType.LINK_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorNew, false,
											RelationRestrictorType.NEW_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
										getPreviousRestrictors && previousRestrictorClone, false,
											RelationRestrictorType.CLONE_ONLY.prompt()
									),
									uij.jklass("iwe-error",
											uij.jtext(" 🖢", "1. При выборе спецификатора " +
												RelationSpecifierType.NOT_EMPTY_SEQ + " или " +
												RelationSpecifierType.NOT_EMPTY_SEQ_MM +
												" только ограничитель '" + RelationRestrictorType.NEW_ONLY +
												"' должен быть установлен (остальные должны быть сняты). \n" +
												"2. При выборе спецификатора " + RelationSpecifierType.COPY +
												" или " + RelationSpecifierType.COPY_MM + " ограничитель '" +
												RelationRestrictorType.CLONE_ONLY + "' должен быть снят. \n" +
												"3. При выборе спецификатора " + RelationSpecifierType.PROXY +
												" все ограничители должны быть сняты.")
									)
						),
				   // block 6 - relationComment
				   relationComment
				);
			// Unlike the nonterminal branch, all three restrictor checkboxes start checked when
			// getPreviousRestrictors is false, since CLONE_ONLY uses the same disjunction as the
			// others. The extra sort selector is filled from previousSortOrValueType. The hint
			// requires the INTEGER sort for the non-empty sequence specifiers.
			case "tsrt":
				return
					// block 1
					uij.jblocks(
						uij.jadditionalParams(ui.params("cTyp", "tsrt", "required_field", "name")),
						// block 2
						uij.jsec("iwe-bold", null, uij.jtext($$.$$("Создание понятия типа") +
							$$.$$(ConceptType.TERMINAL_SORT.toString()))),
						// block 3
						uij.jtext($$.$$("Атрибуты")),
						uij.jsec(uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
								uij.jklass("iwe-singleline-input", uij.jtextfield(
										"concept_name", previousNameOrValue, true/*some name must be defined*/, isDependClone)
								),
								uij.jiconButton("iwe-open-dep-clone", "olnk",
										$$.$$("start_create_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(), "mcId",
												((IConceptInt) parentConcept.getGenerator().getMetaConcept()).getId(),
												"mrId", metaRelation.getId(),
												"emcI", ((IConceptInt) metaRelation.getEnd()).getId(),
												"mode", "depc")),
								(!isDependClone) ? null : uij.jiconButton("iwe-cancel-dep-clone",
										"ccln", $$.$$("cancel_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(),
												"mrId", metaRelation.getId(),
												"mode", "generate"))),
						// block 4
						uij.jsec(uij.jtext("• " + $$.$$("сорт")), uij.jspace(),
								uij.jselect("concept_sort", null, false,
										getOptionsWithAllValueTypes(previousSortOrValueType))
						),
						// block 5 - conceptComment,
						conceptComment,
						// block 6
						uij.jtext($$.$$("Входящее отношение")),
						uij.jsec(
							uij.jtext($$.$$("спецификатор - ограничители")),
								uij.jselect("relation_specifier",
										getNeededStringedRelSpecs(ConceptType.TERMINAL_SORT,
												metaRelation.getEndSp(), previousSpecifier, false)
								),
								uij.jtext(" - "),
									uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorRef, false,
											RelationRestrictorType.LINK_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorNew, false,
											RelationRestrictorType.NEW_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorClone, false,
											RelationRestrictorType.CLONE_ONLY.prompt()
									),
									uij.jklass("iwe-error", uij.jtext(" 🖢",
										"При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ +
												" или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM + " только " +
												"ограничитель '" + RelationRestrictorType.NEW_ONLY +
												"' должен быть установлен (остальные должны быть сняты). " +
												"В качестве сорта понятия при этом должен быть выбран '" +
												ValueType.INTEGER.toHumanString() + "' (остальные сорта недопустимы)."))
						),
				   // block 7 - relationComment
					relationComment
				);
			// Terminal values submit "value" as the required field instead of "name". The
			// value-type selector gets isDependClone as its third argument, the same flag the
			// value text field receives. The CLONE_ONLY checkbox is always unchecked and is passed
			// true after that, so its state never depends on getPreviousRestrictors or
			// previousRestrictorClone. Only LINK_ONLY and NEW_ONLY follow the previous values. The
			// hint explains the accepted date patterns, and that blob data can be loaded only
			// after the concept exists with a non-empty value.
			case "tval":
				return
					// block 1
					uij.jblocks(
						uij.jadditionalParams(ui.params("cTyp", "tval", "required_field", "value")),
						// block 2
						uij.jsec("iwe-bold", null, uij.jtext($$.$$("Создание понятия типа") +
							$$.$$(ConceptType.TERMINAL_VALUE.toString()))),
						// block 3
						uij.jtext($$.$$("Атрибуты")),
						uij.jsec(uij.jtext($$.$$("тип значения")),
								uij.jselect("concept_value_type", null, isDependClone,
										getOptionsWithAllValueTypes(previousSortOrValueType))
						),
						uij.jsec(uij.jtext($$.$$("значение"), $$.$$("обязательно для заполнения")),
								uij.jklass("iwe-singleline-input", uij.jtextfield(
										"concept_value", previousNameOrValue, true/*some value must be defined*/, isDependClone)
								),
								uij.jiconButton("iwe-open-dep-clone", "olnk",
										$$.$$("start_create_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(), "mcId",
												((IConceptInt) parentConcept.getGenerator().getMetaConcept()).getId(),
												"mrId", metaRelation.getId(),
												"emcI", ((IConceptInt) metaRelation.getEnd()).getId(),
												"mode", "depc")),
								(!isDependClone) ? null : uij.jiconButton("iwe-cancel-dep-clone",
										"ccln", $$.$$("cancel_dep_clone_hint"),
										ui.params("cId", parentConcept.getId(),
												"mrId", metaRelation.getId(),
												"mode", "generate")),
								uij.jklass("iwe-error", uij.jtext(" 🖢",
										"1. Для создания понятия со значением типа '" +
										$$.$$(ValueType.DATE.toHumanString()) +
										"' необходимо ввести дату и время " +
										"по одному из шаблонов '" + $$.$$("ДД.ММ.ГГГГ-чч:мм:сс.ссс") +
										"', '" + $$.$$("ДД.ММ.ГГГГ-чч:мм:сс") +
										"', '" + $$.$$("ДД.ММ.ГГГГ-чч:мм") +
										"', '" + $$.$$("ДД.ММ.ГГГГ") +
										"'. \n" +
										"2. Для создания понятия со значением типа '" +
										$$.$$(ValueType.BLOB.toHumanString()) +
										"' необходимо вначале создать такое понятие с любым непустым значением; " +
										"затем перейти к редактированию данного понятия и загрузить необходимые " +
										"blob-данные"))
						),
					// block 4 - conceptComment,
					conceptComment,
					// block 5
					uij.jtext($$.$$("Входящее отношение")),
					uij.jsec(
							uij.jtext($$.$$("спецификатор - ограничители")),
								uij.jselect("relation_specifier",
										getNeededStringedRelSpecs(ConceptType.TERMINAL_VALUE,
												metaRelation.getEndSp(), previousSpecifier, false)
								),
								uij.jtext(" - "),
									uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorRef, false,
											RelationRestrictorType.LINK_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(),
										!getPreviousRestrictors || previousRestrictorNew, false,
											RelationRestrictorType.NEW_ONLY.prompt()
									),
									uij.jspace(),
									uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(),
										false, true,
											// checkbox is disabled because CLONE_ONLY restriction is prohibited for terminal values
											"Установить невозможно, поскольку для понятия типа '" +
											ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" +
											RelationRestrictorType.LINK_ONLY.toHumanString() +
											"', '" + RelationRestrictorType.NEW_ONLY.toHumanString() +
											"' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"
									)),
					// block 6 - relationComment
					relationComment
				);
		}
		// Reached only for a code other than "nont", "tsrt" or "tval", so callers must check for
		// null before using the result.
		return null;
	} // get generate content for meta concept editing

	//    <-- шаблон добавления конкретного конструкта
	private Json getOtherContentForNonterminal(String generateFormTitle, String previousNameOrValue, IConceptInt parentConcept, 
			IRelationInt metaRelation, IConcept endMetaConcept, String endMetaConceptName, boolean isDependClone) throws PlatformException 
	{	
		// Builds the generate form for a nonterminal child: a required name field plus optional
		// buttons that open or cancel dependent-clone creation.
		Json generateFormSubTitle = null;
		// Only the empty string suppresses the note block. A null entry in the blocks list stands
		// for an absent note.
		if (!"".equals(generateFormTitle)) { // если есть кмментарий в связи
    		generateFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
    	}
        // The open button shows when the meta-relation is marked for cloned creation or the form
        // is already a dependent clone. The cancel button shows only when both isDependClone and
        // create-concept-when-generate hold. The name field's last flag is always the negation of
        // the one before it.
        return uij.jsec(
            uij.jblocks(
                uij.jsec("iwe-bold", null, uij.jtext($$.$$("concept_instance_creation_msg", endMetaConceptName))),
                generateFormSubTitle,
                uij.jtext($$.$$("Атрибуты")),
                uij.jsec(
                    uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
                    uij.jklass("iwe-singleline-input",
                		    uij.jtextfield("concept_name", previousNameOrValue, true, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate(), !isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate())),
                    !metaRelation.isMarkedCreateClonedConceptWhenGenerate() && !isDependClone ? null :
                    	uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"), 
                    			ui.params("cId", parentConcept.getId(), "mcId", ((IConceptInt)parentConcept.getGenerator().getMetaConcept()).getId(), "mrId", metaRelation.getId(), "emcI", ((IConceptInt)endMetaConcept).getId(), "mode", "depc")
                    	),
                    isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate() ? 
                    		uij.jiconButton("iwe-cancel-dep-clone", "ccln", $$.$$("cancel_dep_clone_hint"), 
                    				ui.params("cId", parentConcept.getId(), "mrId", metaRelation.getId(), "mode", "generate")
                    		) : null
                )
            )
        );
    }
	
	private Json getOtherContentForTerminalSort(String generateFormTitle, String previousNameOrValue, IConceptInt parentConcept, 
			IRelationInt metaRelation, IConcept endMetaConcept, String endMetaConceptName, boolean isDependClone) throws PlatformException 
	{			    	
		Json inputValueForm;
		// Only BLOB, BOOLEAN, DATE and INTEGER get their own widgets; every other value type falls
		// through to a single-line text field.
		switch (endMetaConcept.getValueType()) {
    	case BLOB:
    		// A null or empty previous value shows the "no file chosen" label. The upload posts
    		// the parent and meta-relation ids with action "lgen".
    		inputValueForm = uij.jupload("file", $$.$$("Загрузить"), (previousNameOrValue == null || "".equals(previousNameOrValue)) ? "Файл не выбран" : previousNameOrValue,
    						ui.params("act", "lgen", "cId", parentConcept.getId(), "mrId", metaRelation.getId()));
    		break;
    	case BOOLEAN:
        	inputValueForm = uij.jselect("concept_value", null, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate(), getOptionsWithBooleanValues(previousNameOrValue));
        	break;
    	case DATE:
    		// An empty previous value defaults to the current moment; otherwise the stored string
    		// is parsed back with DataConverter.str2date.
    		inputValueForm = uij.jdatetime("concept_value", 
        			(previousNameOrValue == null || "".equals(previousNameOrValue)) ? new Date() : DataConverter.str2date(previousNameOrValue), 
        					isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate());
			break;
        case INTEGER:
        	inputValueForm = uij.jintfield("concept_value", previousNameOrValue, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate());
        	break;
    	default:
        	inputValueForm = 
        		uij.jklass("iwe-singleline-input",
                	uij.jtextfield("concept_value", previousNameOrValue, true, isDependClone || !metaRelation.isMarkedCreateConceptWhenGenerate(), !isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate()));
    	}
    	
    	Json generateFormSubTitle = null;
    	if (!"".equals(generateFormTitle)) { // если есть кмментарий в связи
    		generateFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
    	}
        return uij.jsec(
            uij.jblocks(
                uij.jsec("iwe-bold", null, uij.jtext($$.$$("concept_instance_creation_msg", endMetaConceptName))),
                generateFormSubTitle,
                uij.jtext($$.$$("Атрибуты")),
                uij.jsec(
                    uij.jtext($$.$$("значение"), $$.$$("обязательно для заполнения")),
                    inputValueForm,
                    !metaRelation.isMarkedCreateClonedConceptWhenGenerate() && !isDependClone ? null :
                        uij.jiconButton("iwe-open-dep-clone", "olnk", $$.$$("start_create_dep_clone_hint"), 
                        		ui.params("cId", parentConcept.getId(), "mcId", ((IConceptInt)parentConcept.getGenerator().getMetaConcept()).getId(), "mrId", metaRelation.getId(), "emcI", ((IConceptInt)endMetaConcept).getId(), "mode", "depc")
                        ),
                    isDependClone && metaRelation.isMarkedCreateConceptWhenGenerate() ? 
                    		uij.jiconButton("iwe-cancel-dep-clone", "ccln", $$.$$("cancel_dep_clone_hint"), 
                    				ui.params("cId", parentConcept.getId(), "mrId", metaRelation.getId(), "mode", "generate")
                    		) : null
                )
            )
        );
    }
	
	/**
	 * The textual form has fixed editability: name, comment and content fields, with no
	 * dependent-clone buttons.
	 */
	private Json getOtherContentForTextInput(String generateFormTitle, String previousNameOrValue, 
			String previousConceptCommentStr, String previousTextStr, String endMetaConceptName) throws PlatformException
	{
		Json generateFormSubTitle = null;
    	if (!"".equals(generateFormTitle)) { // если есть кмментарий в связи
    		generateFormSubTitle = uij.jklass("iwe-concept-comment", uij.jtext($$.$$("iwe_note") + ": " + generateFormTitle));
    	}
        return uij.jsec(
            uij.jblocks(
                uij.jsec("iwe-bold", null, uij.jtext($$.$$("concept_instance_textual_creation_msg", endMetaConceptName))),
                generateFormSubTitle,
                uij.jtext($$.$$("Атрибуты")),
                uij.jsec(new Json[]{
                    uij.jtext($$.$$("имя"), $$.$$("обязательно для заполнения")),
                    uij.jklass("iwe-singleline-input",
                		    uij.jtextfield("concept_name", previousNameOrValue, true, false))
                }),
                uij.jsec(new Json[]{
                   	uij.jtext($$.$$("комментарий")),
                   	uij.jklass("iwe-multiline-input",
                		    uij.jtextarea("concept_comment", previousConceptCommentStr, false))
                }),
                uij.jtext("Содержание:"),
                uij.jklass("iwe-multiline-input",
                		uij.jtextarea("text_input", previousTextStr, false))
            )
        );
	}
	
	/**
	 * mcId here is the begin concept of the meta-relation, not the meta-concept of the concept's
	 * generator.
	 */
	private Json getAdditionalParams(IConceptInt concept, IRelationInt metaRelation, String requiredFieldName) throws StorageException {
		return uij.jadditionalParams(ui.params("cId", concept.getId(), "mcId", ((IConceptInt)metaRelation.getBegin()).getId(), "mrId", metaRelation.getId(), "required_field", requiredFieldName));
	}
	
	/**
	 * Проверяет, можно ли сохранить связь к концепту (в том числе к концепту из буфера).
	 */
	boolean canSaveLinkToConcept(IRelationInt relation, IRelationInt metaRelation, String linkMode, UiParamsMessage msg) throws StorageException {
		// Without a message, the cntx, frml and trns modes are always refused; other modes go on
		// to the checks.
		if (msg == null && ("cntx".equals(linkMode) || "frml".equals(linkMode) || "trns".equals(linkMode))) {
			return false;	// если не перетаскивание, то разрешено только обычное создание, а также copy_sp
		}
		final IConcept end = relation.getEnd();
		// проверяем, не было ли последней операцией перетаскивание концепта из буфера
		final boolean hasRelationFromBuffer = metaRelation.getBegin().is(bufferMetaConcept);
		final IConcept metaEnd;	// метаконцепт исходящей связи
		if (!hasRelationFromBuffer) {
			metaEnd = metaRelation.getEnd();
		} else {
			final IConceptInt bufferElement = getFromBuffer(end);
			if (bufferElement != null) {
				metaEnd = bufferElement.getGenerator().getMetaConcept();
			} else {
				metaEnd = null;
			}
		}
		if (metaEnd == null) {
			return false;
		}
		IRelation metaRelationForLink = null;
		final IConceptInt childMetaconceptForLink;
		if (msg != null) {
			// A missing parameter defaults to "0", so an absent emcI refuses the link. An absent
			// mrId just matches no incoming relation.
			long metaRelId = Long.parseLong(msg.getParam("mrId", "0"));
			long endMetaCId = Long.parseLong(msg.getParam("emcI", "0"));
			if (endMetaCId == 0) return false;
			childMetaconceptForLink = IacpaasToolboxImpl.get().storage().getConcept(endMetaCId);
			// пробегаемся по возможным входящим связям:
			for (final IRelation rel : childMetaconceptForLink.getIncomingRelations()) {
				// The first incoming relation with that id wins. If none matches,
				// metaRelationForLink stays null and the copy_sp check below is skipped.
				if (rel.is(metaRelId)) {
					metaRelationForLink = rel;
					break;
				}
			}
		} else {
			childMetaconceptForLink = getChildMetaConceptForLink();
			metaRelationForLink = getMetaRelationForLink();
		}
		// проверка ограничений
		boolean allowedByMetaConcept = childMetaconceptForLink.is(metaEnd);
		boolean isMetaEditing = isMetaEditing(metaRelationForLink);
		boolean allowedInMetaEditing = true;
		// In meta-editing, sbnc mode accepts only a meta-information end.
		if (isMetaEditing && "sbnc".equals(linkMode)) {	// в режиме редактирования метазаписи суб является только метаинфа
			allowedInMetaEditing = end.isMetaInformation();
		}
		// For copy_sp the meta-concept match alone is not enough; the end's name or value must
		// also equal the meta-end's.
		if ((metaRelationForLink != null) && metaRelationForLink.isCopySp()) {
			allowedByMetaConcept = allowedByMetaConcept
					&& DataConverter.getConceptNameOrStringedValue(end).equals(DataConverter.getConceptNameOrStringedValue(metaEnd));	// но значения должны совпадать
		}
		// Any one of four grounds admits the link: meta-editing permission, meta-concept match,
		// the iruo root, or both ends being roots that match the meta-inforesource root (the
		// message-template structure checks one level higher). Service meta-ends are always
		// rejected, and depc mode also needs the dependent-clone icon.
		return ((
			((isMetaEditing && allowedInMetaEditing) // в рамках редактирования сущностей
			|| allowedByMetaConcept)
			|| (childMetaconceptForLink.is(iruoRootId))
			|| (areBothMetaConceptsRoots(childMetaconceptForLink, end)
					&& 
					(childMetaconceptForLink.is(((IInforesourceInt)end.getInforesource().getMetaInforesource()).getRoot()) || 
						("Структура шаблона сообщения".equals(childMetaconceptForLink.getName()) && childMetaconceptForLink.is(((IInforesourceInt)end.getInforesource().getMetaInforesource().getMetaInforesource()).getRoot()))
					)
			)
			)									
			&& !metaEnd.is(partitionMetaConcept) // разделение вообще не используется как метаконцепт для связей
			&& !metaEnd.is(myFundMetaConcept) // объединение Контекст и рабочий фонд -- тоже
			&& !metaEnd.is(folderMetaConcept) // облака тоже
			&& !metaEnd.is(bufferMetaConcept)
			&& (!"depc".equals(linkMode) || showDependCloneIcon(end))
		);
	}
	
	boolean canSaveDepClone(IRelationInt relation, IRelationInt metaRelation, String linkMode, UiParamsMessage msg) throws StorageException {
		// The result can be true only in depc mode. This early exit just covers the no-message
		// case before the ids are parsed.
		if (msg == null && !"depc".equals(linkMode)) {
			return false;
		}
		final IConcept end = relation.getEnd();
		// проверяем, не было ли последней операцией перетаскивание концепта из буфера
		final boolean hasRelationFromBuffer = metaRelation.getBegin().is(bufferMetaConcept);
		final IConcept metaEnd;	// метаконцепт исходящей связи
		if (!hasRelationFromBuffer) {
			metaEnd = metaRelation.getEnd();
		} else {
			final IConceptInt bufferElement = getFromBuffer(end);
			if (bufferElement != null) {
				metaEnd = bufferElement.getGenerator().getMetaConcept();
			} else {
				metaEnd = null;
			}
		}
		IRelation metaRelationForLink = null;
		final IConceptInt childMetaconceptForLink;
		if (msg != null) {
			long metaRelId = Long.parseLong(msg.getParam("mrId", "0"));
			long endMetaCId = Long.parseLong(msg.getParam("emcI", "0"));
			if (endMetaCId == 0) return false;
			childMetaconceptForLink = IacpaasToolboxImpl.get().storage().getConcept(endMetaCId);
			// пробегаемся по возможным входящим связям:
			for (final IRelation rel : childMetaconceptForLink.getIncomingRelations()) {
				if (rel.is(metaRelId)) {
					metaRelationForLink = rel;
					break;
				}
			}
		} else {
			childMetaconceptForLink = getChildMetaConceptForLink();
			metaRelationForLink = getMetaRelationForLink();
		}
		// проверка ограничений
		boolean allowedByValueType = true;
		boolean isMetaEditing = isMetaEditing(metaRelationForLink);
		// Value-type compatibility is checked only outside meta-editing and only for a
		// terminal-sort child. A terminal-value end is tested by its value, any other end by its
		// name.
		if (!isMetaEditing && ConceptType.TERMINAL_SORT == childMetaconceptForLink.getType()) {
			Object nameOrValue = (ConceptType.TERMINAL_VALUE == end.getType()) ? end.getValue() : end.getName();
			allowedByValueType =  childMetaconceptForLink.getValueType().compatible(nameOrValue);
		}
		return ("depc".equals(linkMode) 
				&& allowedByValueType
				&& !metaEnd.is(partitionMetaConcept) // разделение вообще не используется как метаконцепт для связей
				&& !metaEnd.is(myFundMetaConcept) // объединение Контекст и рабочий фонд -- тоже
				&& !metaEnd.is(folderMetaConcept) // облака тоже
				&& !metaEnd.is(bufferMetaConcept)
				&& showDependCloneIcon(end)); 
	}
	
		
	/**
	 * SP = set and property
	 */
	boolean isAllowedBySetSp(IConcept endConcept, IConceptInt parentConceptForLink, IRelationInt metaRelationForLink) throws StorageException {	
		// When the parent is the concept being edited, its siblings are reached through the first
		// incoming relation from the same inforesource. At least one such relation must exist.
		final IConceptInt editedConcept = getEditingConceptInPrevState();
		if ((editedConcept != null) && editedConcept.is(parentConceptForLink)) {	// родитель связи -- редактируемый концепт
			final IConceptInt beginConcept = (IConceptInt)parentConceptForLink.getIncomingRelationsFromSameInforesource()[0].getBegin();
			for (final IRelationInt outcomingRelation : beginConcept.getOutcomingRelations()) {
				final IConcept rEnd = outcomingRelation.getEnd();
				// Only siblings generated by the same meta-relation take part in the uniqueness
				// check.
				if (metaRelationForLink.is(outcomingRelation.getMetaRelation())) {
					if (!rEnd.is(editedConcept)) {
						// быстрая проверка имени СП в данном контексте:
						if (DataConverter.getConceptNameOrStringedValue(endConcept)
							.equals(DataConverter.getConceptNameOrStringedValue(rEnd))) {	// есть совпадение по имени или значению
							return false;
						}
					} else { // для редактируемого концепта сравниваем его исходный концепт
						final IConcept originalC;
						if (((originalC = rEnd.getOriginalConcept()) != null) && originalC.is(endConcept)) {	
							return false;
						}
					}
				}
			}
			return true;
		} else {
			// Otherwise the parent's own children under this meta-relation are compared by name or
			// value.
			return canGenerateWithNameOrValueBySetSp(endConcept, parentConceptForLink, metaRelationForLink);
		}
	}
	
	boolean canGenerateWithNameOrValueBySetSp(IConcept endConcept, IConceptInt parentConceptForLink, IRelationInt metaRelationForLink) throws StorageException {
		// Returns false at the first child under the same meta-relation whose name-or-value string
		// equals the end concept's. A parent with no children always allows generation.
		for (final IRelationInt outcomingRelation : parentConceptForLink.getOutcomingRelations()) {
			if (metaRelationForLink.is(outcomingRelation.getMetaRelation())
					&& DataConverter.getConceptNameOrStringedValue(endConcept)
							.equals(DataConverter.getConceptNameOrStringedValue(outcomingRelation.getEnd()))) {	// есть совпадение по имени или значению
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Проверяет, нет ли у родителя связи потомка с тем же именем или значением, что и у концепта endConcept.
	 */
	boolean isAllowedByAltInMeta(IConcept endConcept, IConceptInt parentConceptForLink) throws StorageException {
		// Works like isAllowedBySetSp, except that siblings under every meta-relation count, not
		// only one.
		final IConceptInt editedConcept = getEditingConceptInPrevState();
		if ((editedConcept != null) && editedConcept.is(parentConceptForLink)) {	// родитель связи -- редактируемый концепт
			final IConceptInt beginConcept = (IConceptInt)parentConceptForLink.getIncomingRelationsFromSameInforesource()[0].getBegin();
			for (final IRelationInt outcomingRelation : beginConcept.getOutcomingRelations()) {
				final IConcept rEnd = outcomingRelation.getEnd();
				if (!rEnd.is(editedConcept)) {
					// быстрая проверка имени СП в данном контексте:
					if (DataConverter.getConceptNameOrStringedValue(endConcept)
						.equals(DataConverter.getConceptNameOrStringedValue(rEnd))) {	// есть совпадение по имени или значению
						return false;
					}
				} else { // для редактируемого концепта сравниваем его исходный концепт
					final IConcept originalC;
					if (((originalC = rEnd.getOriginalConcept()) != null) && originalC.is(endConcept)) {	
						return false;
					}
				}
			}
			return true;
		} else {
			// Outside editing, the duplicate test covers all direct successors, whatever their
			// meta-relation.
			return !parentConceptForLink.hasDirectSuccessorWithNameOrValue(endConcept);		// <-- отличие от canGenerateWithNameOrValueBySetSp
		}
	}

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

/**
 * Interface helpers that decide whether concept names or values may be edited and that
 * build option lists for value types and boolean values.
 */

    /**
     * Проверяет, возможно ли поменять имя/значение данного понятия
     * (Можно, если это - понятие на изначальном языке УЗ)
     */
    private boolean canEditConceptNameOrValue(IRelationInt relation) throws StorageException {
        // A null relation is never editable, so callers may pass relations that are not yet
        // resolved.
        if (relation == null) {
            return false;
        }
        IRelation metaRelation = relation.getMetaRelation();
        boolean isMetaEditing = isMetaEditing(metaRelation);
        boolean prohibitedRelFound = false;
        for (IRelationInt rel : ((IConceptInt) relation.getEnd()).getIncomingRelations()) {
            IRelation mRel = rel.getMetaRelation();
            // A copying meta-relation forbids editing unless it creates a link from a
            // meta-information begin to an end that is not meta-information. Any one such incoming
            // relation is enough.
            if (mRel.isCopySp() && (!mRel.mustCreateLink() || !mRel.getBegin().isMetaInformation() || mRel.getEnd().isMetaInformation())) {
                prohibitedRelFound = true;
            }
        }

        // Meta-editing allows editing regardless of the other checks. Otherwise the concept's own
        // meta-relation must be neither copy nor sequence, and no forbidding incoming relation may
        // exist.
        return isMetaEditing || (!metaRelation.isCopySp() && !metaRelation.isSeqSp() && !prohibitedRelFound);
    }

    private boolean areBothMetaConceptsRoots(IConcept childMetaconceptForLink, IConcept endConcept) throws StorageException {
        return ((childMetaconceptForLink.getType() == ConceptType.ROOT) && (endConcept.getType() == ConceptType.ROOT));
    }

    private String defineRequiredField(IRelationInt relation, String fieldName) throws StorageException {
        // The empty string marks the field as not editable.
        return (canEditConceptNameOrValue(relation) ? fieldName : "");
    }

    /**
     * Возвращает false, если понятие или одно из его исходных понятий
     * редактировалось в предыдущем состоянии истории
     */
    private boolean showDependCloneIcon(IConcept concept) throws StorageException {
        final IConceptInt[] states = getHistory();
        if (states.length > 1) {
            // The previous state is the second-to-last entry; with 3 states that is index 1. A
            // history with fewer than 2 states has no previous state, so the icon stays shown.
            IConceptInt prevState = states[states.length - 2];
            IConceptInt editings = prevState.getDirectSuccessor("\u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u0443\u0435\u043c\u044b\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u044f");
            if (editings != null) {
                IConceptInt editing = editings.getDirectSuccessor("\u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435");
                if (editing != null) {
                    IConcept editedConcept = editing.getDirectSuccessorByMeta("\u042f\u0437\u044b\u043a \u0418\u0420\u0423\u041e");
                    if (editedConcept != null) {
                        if (editedConcept.is(concept)) {
                            return false;
                        } else {
                            // Walks the chain of original concepts until it reaches null. If any
                            // ancestor matches the edited concept, the icon is hidden.
                            for (IConcept newOriginalConcept = concept.getOriginalConcept(); newOriginalConcept != null; newOriginalConcept = newOriginalConcept.getOriginalConcept()) {
                                if (newOriginalConcept.is(editedConcept)) {
                                    return false;
                                }
                            }

                        }
                    }
                }
            }
        }
        return true;
    }

    private IConceptInt getEditingConceptInPrevState() throws StorageException {
        final IConceptInt[] states = getHistory();
        if (states.length > 1) {
            IConceptInt prevState = states[states.length - 2];
            // This follows the same path as showDependCloneIcon and returns null if any step is
            // absent.
            IConceptInt editings = prevState.getDirectSuccessor("\u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u0443\u0435\u043c\u044b\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u044f");
            if (editings != null) {
                IConceptInt editing = editings.getDirectSuccessor("\u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435");
                if (editing != null) {
                    return editing.getDirectSuccessorByMeta("\u042f\u0437\u044b\u043a \u0418\u0420\u0423\u041e");
                }
            }
        }
        return null;
    }

    /**
     * Возвращает список опций с типами значений
     * @param selectedValueType выбранный тип значения
     */
    Json[] getOptionsWithAllValueTypes(final String selectedValueType) throws PlatformException {
        final Json[] valueTypes = new Json[ValueType.values().length];
        for (int i = 0; i < valueTypes.length; i++) {
            final String valueTypeHumanStr = ValueType.values()[i].toHumanString();
            // There is one option per ValueType, in enum order. The human string serves as both
            // label key and value, and a null selection selects nothing.
            valueTypes[i] = uij.joption($$.$$(valueTypeHumanStr), valueTypeHumanStr, null, valueTypeHumanStr.equals(selectedValueType));
        }
        return valueTypes;
    }

    /**
     * Возвращает список опций с логическими значениями ({@code true}, {@code false})
     * @param selectedValue выбранное значение
     */
    Json[] getOptionsWithBooleanValues(final String selectedValue) throws PlatformException {
        final Json[] booleanValues = new Json[2];
        // The match is exact and case-sensitive, so null or any other text selects neither option.
        booleanValues[0] = uij.joption($$.$$("logical_positive_value"), "true", null, "true".equals(selectedValue));
        booleanValues[1] = uij.joption($$.$$("logical_negative_value"), "false", null, "false".equals(selectedValue));
        return booleanValues;
    }

}

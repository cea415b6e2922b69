package ru.taldelin.iacp.is.iacpaas.mas.agents;
import java.util.Date;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

abstract class EditViewHelper_InterfaceSub
        extends EditViewHelper_LangsInfo
{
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
}

package ru.taldelin.iacp.is.iacpaas.mas.agents;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Interface helpers that decide whether concept names or values may be edited and that
 * build option lists for value types and boolean values.
 */
abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {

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

package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Each method reads or writes state nodes obtained through getCurrentState() or under the local
 * root, so every call works on whichever state is current at that moment.
 */
abstract class EditViewHelper_Lists extends EditViewHelper_LSD {

    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_Lists.class);

    EditViewHelper_Lists(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Unfolds the root returned by prePrepareForNavigation under relation id 0 and without
     * checking for an existing entry. A null root is returned as is and leaves the unfolded list
     * untouched.
     */
    @SuppressWarnings("unused")
	IConcept prepareForNavigation(UiParamsMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc, boolean callFromJS) throws StorageException, MasException {
        final IConcept processedIrRoot;
        if (null != (processedIrRoot = prePrepareForNavigation(msg, callFromJS))) {
            addToUnfolded(processedIrRoot, 0L, false);
        }

        return processedIrRoot;
    }

    /**
     * After the superclass switches state, the concept is unfolded under the relation it was
     * entered by, again without checking. Link information is recorded only when linkMode is
     * non-null, so the new state already has its own unfolded entry before setLinkInfo copies the
     * saved set into it.
     */
    @Override
    void switchToNewState(IConcept concept, long inRelationId, IConcept metaConcept, IConcept parentConceptForLink, IConcept parentMetaconceptForLink, IConcept childMetaconceptForLink, Long metaRelId, String linkMode) throws StorageException {
        super.switchToNewState(concept, inRelationId, metaConcept, parentConceptForLink, parentMetaconceptForLink, childMetaconceptForLink, metaRelId, linkMode);
        addToUnfolded(concept, inRelationId, false);
        if (linkMode != null) {
            setLinkInfo(parentConceptForLink, parentMetaconceptForLink, childMetaconceptForLink, metaRelId, linkMode);
        }
    }

    /**
     * Prepares the unfolded list of the current state for choosing a link target. If a previous
     * linking session saved its unfolded set under the local root, that set is copied in and the
     * saved node is deleted. Otherwise the folders on the path from the fund root to the processed
     * inforesource are unfolded. In both cases the buffer is unfolded too. At the end, the current
     * unfolded list is linked from the local root as "открытые понятия при ссылании", so the next
     * session can restore it and removeFromUnfolded can prune it.
     */
    @Override
    void setLinkInfo(IConcept parentConcept, IConcept parentMetaconcept, IConcept metaConcept, Long metaRelationIdL, String linkMode) throws StorageException {
        super.setLinkInfo(parentConcept, parentMetaconcept, metaConcept, metaRelationIdL, linkMode);

        // This cast assumes the current state already has an unfolded list, which the superclass
        // call or an earlier switchToNewState is expected to have created.
        final IConceptGenerator openConcepts = (IConceptGenerator) getCurrentState().getDirectSuccessor("развернутые понятия");
        final IConceptInt previousOpenConcepts = ((IInforesourceInt) local).getRoot().getDirectSuccessor("открытые понятия при ссылании");
        if (previousOpenConcepts != null) {
            // restore concepts that were unfolded during previous linking
            IConceptInt[] directSuccessors = previousOpenConcepts.getDirectSuccessor("развернутые понятия").getDirectSuccessors();
            for (IConcept previousOpenConcept : directSuccessors) {
                openConcepts.generateSubgraphCopy("unf", previousOpenConcept, false);
            }
            // Deleting the saved set after restoring it means a later call without a saved set
            // falls through to the path-based unfolding instead.
            previousOpenConcepts.delete();
        } else {
            // find and unfold inforesource parent concepts up to destination fund
            final IInforesource processedInforesource = getProcessedInforesource();
            final IConceptInt user = ((IRunningServiceInt) runningService).getUser();
            final IConceptInt someRoot;
            final String irPath;
            // On the second administration system the path is resolved from the user's "Мой Фонд"
            // concept with a user-relative name. Otherwise it starts at the shared fundRoot with
            // the plain name.
            if (((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) {
                someRoot = user.getDirectSuccessor("Мой Фонд");
                irPath = FundUtils.getInforesourceFullOrShortName(processedInforesource, user);
            } else {
                someRoot = fundRoot;
                irPath = FundUtils.getInforesourceFullOrShortName(processedInforesource);
            }
            // The same split path segments are followed as outgoing relation names, one step per
            // segment, starting from someRoot.
            final String[] splittedPath = Pathes.split(irPath);
            // Nothing is unfolded when the processed inforesource is the root's own inforesource
            // or when the path has only one segment. For example, a three-segment path unfolds up
            // to three nested folders.
            if (!processedInforesource.is(someRoot.getInforesource()) && splittedPath.length > 1) { // if we are not in root
                IConceptInt c = someRoot;
                for (final String pathElement : splittedPath) {
                    // A segment with no matching relation is skipped and the walk stays on the
                    // current concept, so later segments are looked up from there.
                    final IRelationInt outcomingRelation = c.getOutcomingRelation(pathElement);
                    if (outcomingRelation != null) {
                        c = (IConceptInt) outcomingRelation.getEnd();
                        // checkInUnfolded is true here, so a folder that is already unfolded has
                        // its relation id rewritten instead of getting a duplicate entry.
                        addToUnfolded(c, outcomingRelation.getId(), true);
                    }
                }
            }
        }

        // add buffer to candidates
        final IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot()).getOutcomingRelation("📋");
        // The buffer is unfolded only when the local root already has a "📋" relation, which
        // putToBuffer creates.
        if (relToBuffer != null) {
            addToUnfolded(relToBuffer.getEnd(), relToBuffer.getId(), true);
        }

        // save candidates
        local.generateFromRoot().generateULink("открытые понятия при ссылании", openConcepts);
    }

    // unfolded
    IConceptGenerator addToUnfolded(IConcept concept, long relationId, boolean checkInUnfolded) throws StorageException {
        // When checkInUnfolded is set and any entry for the concept already exists, the first such
        // entry is reused and its "отношение" value is overwritten with relationId. Otherwise a
        // fresh "unf" entry is appended. The caller gets the entry's generator either way and can
        // add children such as "группа" to it.
        if (checkInUnfolded) {
            IConceptInt oldUnfold = (IConceptInt) findFirstInUnfolded(concept);
            if (oldUnfold != null) {
                oldUnfold.getDirectSuccessorByMeta("отношение").getEditor().setValue(relationId);
                return oldUnfold.getGenerator();
            }
        }
        IConceptGenerator unfoldHead = addToList("развернутые понятия", "unf", concept);
        unfoldHead.generateWithValue("отношение", relationId);
        return unfoldHead;
    }

    /**
     * In link mode the same concept and relation pair is also removed from the set saved for
     * linking, so the next setLinkInfo does not restore it.
     */
    void removeFromUnfolded(IConcept concept, long relationId) throws StorageException {
        removeFromList("развернутые понятия", "unf", concept, relationId);
        if (isLinkMode()) {
            removeFromList("открытые понятия при ссылании", "unf", concept, relationId);
        }
    }

    /**
     * Matches only by concept. An entry counts if any of its direct successors is the concept,
     * whatever relation it was unfolded by.
     */
    boolean isInUnfolded(IConcept concept) throws StorageException {
        return inList("развернутые понятия", "unf", concept);
    }

    /**
     * Matches the concept and the exact relation id. Entries without an "отношение" value are
     * skipped, and stale entries are deleted as a side effect.
     */
    boolean isInUnfolded(IConcept concept, long relationId) throws StorageException {
        return inList("развернутые понятия", "unf", concept, relationId);
    }

    /**
     * Passing 0 makes findInList ignore relation values, so this returns the earliest entry for
     * the concept in list order. Other methods treat that entry as the primary one and later
     * entries for the same concept as loops.
     */
    IConceptGenerator findFirstInUnfolded(IConcept concept) throws StorageException {
        return findInList("развернутые понятия", concept, 0L);
    }

    /**
     * A relId of 0 behaves like findFirstInUnfolded, because findInList treats 0 as "any
     * relation".
     */
    IConceptGenerator findInUnfolded(IConcept concept, long relId) throws StorageException {
        return findInList("развернутые понятия", concept, relId);
    }

    // editing
    IConceptGenerator addToEditing(IConcept concept, long relationId) throws StorageException {
        // Resets the editing, generation and inverting lists and prunes the unfolded list, so
        // after this call only the new entry is being edited.
        clearModificationListsInState();

        // add to unfolded too
        if (!isInUnfolded(concept, relationId)) {
            // The concept must be unfolded under the same relation it is edited through. That
            // relation is located among the incoming relations by id, which gives its begin
            // concept for the loop check.
            IRelation relation = null;
            for (IRelationInt rel : ((IConceptInt) concept).getIncomingRelations()) {
                if (rel.is(relationId)) {
                    relation = rel;
                    break;
                }
            }
            // A relation id that is not among the concept's incoming relations is reported with
            // the concept's name or value and the id, and nothing is added to the editing list.
            if (relation == null) {
                throw new StorageException("Ошибка редактирования: у понятия " + getConceptNameOrValueWithSortBlob(concept) + " отсутствует входящее отношение с id = " + relationId);
            }
            // When checkLoopOrCycle returns false, an existing unfolded entry for the concept is
            // reused and its relation is rewritten. When it returns true, a separate entry is
            // always added, so the concept appears once per path.
            addToUnfolded(concept, relationId, !checkLoopOrCycle(relation.getBegin(), concept));
        }

        // add to editing
        IConceptGenerator newEditElem = addToList("редактируемые понятия", "редактирование", concept);
        // The entry records the relation id so that isInEditing and findInEditing can tell apart
        // the same concept reached by different relations.
        newEditElem.generateWithValue("отношение", relationId);
        // The original concept, when there is one, is kept as a "исходное понятие" link next to
        // the edited concept.
        IConcept originalConcept = concept.getOriginalConcept();
        if (originalConcept != null) {
            newEditElem.generateULink("исходное понятие", originalConcept);
        }
        return newEditElem;
    }

    /**
     * For a non-terminal concept of the current inforesource, the unfolded entry for this relation
     * is deleted only if it is not the concept's first entry. The primary unfolded entry survives
     * the end of editing and only extra loop entries go away. Terminal or foreign concepts lose
     * the matching unfolded entry entirely.
     */
    void removeFromEditing(IConcept concept, long relationId) throws StorageException {
        removeFromList("редактируемые понятия", "редактирование", concept, relationId);
        // The inforesource is compared with that of getCurrentConcept(), not with the processed
        // inforesource.
        if (!concept.isTerminal() && concept.getInforesource().is(getCurrentConcept().getInforesource())) {
            final IConceptGenerator unfolded;
            if (!findFirstInUnfolded(concept).is((unfolded = findInUnfolded(concept, relationId)))) {
                ((IConceptInt) unfolded).delete();
            }
        } else {
            removeFromUnfolded(concept, relationId);
        }
    }

    /**
     * Same matching rules as the exact-relation isInUnfolded: concept identity plus relation id.
     */
    boolean isInEditing(IConcept concept, long relId) throws StorageException {
        return inList("редактируемые понятия", "редактирование", concept, relId);
    }

    /**
     * A relation id of 0 returns the first editing entry for the concept, whatever its relation.
     */
    IConceptGenerator findFirstInEditing(IConcept concept) throws StorageException {
        return findInList("редактируемые понятия", concept, 0);
    }

    IConceptGenerator findInEditing(IConcept concept, long relId) throws StorageException {
        return findInList("редактируемые понятия", concept, relId);
    }

    // generating
    IConceptGenerator addToGeneration(IConcept concept, long metaRelationId, String metaConcType) throws StorageException {
        // Clearing first means starting a generation discards any open editing, generation or
        // inverting entry. The stored id here is a meta-relation id, not a relation id.
        clearModificationListsInState();
        IConceptGenerator newGenElem = addToList("порождения", "порождение", concept);
        newGenElem.generateWithValue("отношение", metaRelationId);
        // The generated concept's type is stored as a path only when metaConcType is non-empty;
        // null and "" both leave it out.
        if (metaConcType != null && !"".equals(metaConcType)) {
            newGenElem.generatePath(Pathes.join("тип порождаемого понятия", metaConcType));
        }
        return newGenElem;
    }

    /**
     * Removes the first generation entry that matches both the concept and the meta-relation id.
     */
    void removeFromGeneration(IConcept concept, long metaRelationId) throws StorageException {
        removeFromList("порождения", "порождение", concept, metaRelationId);
    }

    boolean isInGeneration(IConcept concept, long metaRelationId) throws StorageException {
        return inList("порождения", "порождение", concept, metaRelationId);
    }

    /**
     * Returns the earliest generation entry for the concept. removeFromUnfoldedWithAllSubconcepts
     * calls it repeatedly to drain every generation entry of a concept.
     */
    IConceptGenerator findFirstInGeneration(IConcept concept) throws StorageException {
        return findInList("порождения", concept, 0);
    }

    IConceptGenerator findInGeneration(IConcept concept, long metaRelationId) throws StorageException {
        return findInList("порождения", concept, metaRelationId);
    }

    // inverting
    IConceptGenerator addToInverting(IConcept concept, long relationId, Set<String> metaConceptsNamesOrValues, String errorMessage) throws StorageException {
        // Like the other modification lists, this clears editing, generation and inverting before
        // adding, so one relation-set type change is pending at a time.
        clearModificationListsInState();
        IConceptGenerator newInvertElem = addToList("изменения типа наборов отношений", "изменение типа набора отношений", concept);
        newInvertElem.generateWithValue("отношение", relationId);
        // Each label in the set becomes its own "метка метапонятия" value. A null set adds none,
        // and duplicates cannot occur because the input is a Set.
        if (metaConceptsNamesOrValues != null) {
            for (String metaConceptNameOrValue : metaConceptsNamesOrValues) {
                newInvertElem.generateWithValue("метка метапонятия", metaConceptNameOrValue);
            }
        }
        // An error message is stored only when one is supplied, next to the relation it concerns.
        if (errorMessage != null) {
            newInvertElem.generateWithValue("сообщение об ошибке", errorMessage);
        }
        return newInvertElem;
    }

    /**
     * Removes at most one entry, the first with the same concept and relation id.
     */
    void removeFromInverting(IConcept concept, long relationId) throws StorageException {
        removeFromList("изменения типа наборов отношений", "изменение типа набора отношений", concept, relationId);
    }

    IConceptGenerator findInInverting(IConcept concept, long relId) throws StorageException {
        return findInList("изменения типа наборов отношений", concept, relId);
    }

    // struct representation
    IConceptGenerator addToStructRepresentationList(IConcept concept, long relationId) throws StorageException {
        // Unlike the modification lists, the structural and textual representation lists are not
        // cleared by clearModificationListsInState, so their entries persist across edits.
        IConceptGenerator structRepresentationElem = addToList("структурное представление", "stct", concept);
        structRepresentationElem.generateWithValue("отношение", relationId);
        return structRepresentationElem;
    }

    /**
     * Removes the first "stct" entry that matches both the concept and the relation id.
     */
    void removeFromStructRepresentationList(IConcept concept, long relationId) throws StorageException {
        removeFromList("структурное представление", "stct", concept, relationId);
    }

    IConceptGenerator findInStructRepresentationList(IConcept concept, long relId) throws StorageException {
        return findInList("структурное представление", concept, relId);
    }

    // text representation
    IConceptGenerator addToTextRepresentationList(IConcept concept, long relationId) throws StorageException {
        // Entries use the sub-name "txt" and, as elsewhere, store the relation id under
        // "отношение".
        IConceptGenerator textRepresentationElem = addToList("текстовое представление", "txt", concept);
        textRepresentationElem.generateWithValue("отношение", relationId);
        return textRepresentationElem;
    }

    /**
     * Removes the first "txt" entry that matches the concept and relation id.
     */
    void removeFromTextRepresentationList(IConcept concept, long relationId) throws StorageException {
        removeFromList("текстовое представление", "txt", concept, relationId);
    }

    IConceptGenerator findInTextRepresentationList(IConcept concept, long relId) throws StorageException {
        return findInList("текстовое представление", concept, relId);
    }

    // generic list
    private IConceptGenerator addToList(String listName, String subName, IConcept concept) throws StorageException {
        // Appends one entry to the named list under the current state and returns it, so callers
        // can attach further values to that entry.
        final IConceptInt currentState = getCurrentState();
        IConceptGenerator g = (IConceptGenerator) currentState.getDirectSuccessor(listName);
        // The list node is created lazily the first time anything is added to it.
        if (g == null) {
            g = currentState.getGenerator().generateCopy(listName);
        }
        // With a sub-name the link goes into a new child entry. With a null sub-name it would be
        // attached directly to the list node.
        if (subName != null) {
            g = g.generateCopy(subName);
        }
        // The concept is attached by link rather than copied, so the entry refers to the existing
        // concept.
        g.generateLink("инфоресурс", concept);
        return g;
    }

    /**
     * Deletes the first entry that links the concept and carries the given relation id. Along the
     * way it drops any entry whose linked concept is gone.
     */
    private void removeFromList(String listName, String subName, IConcept concept, long relationId) throws StorageException {
        IConceptInt list = null;
        // The linking set is not under the current state but under the local root, with its
        // entries one level down in "развернутые понятия", matching what setLinkInfo saved.
        if ("открытые понятия при ссылании".equals(listName)) {
            final IConceptInt linkingUnfoldedList = ((IInforesourceInt) local).getRoot().getDirectSuccessor(listName);
            if (linkingUnfoldedList != null) {
                list = linkingUnfoldedList.getDirectSuccessor("развернутые понятия");
            }
        } else {
            // A missing list leaves list null, and the call then does nothing.
            list = getCurrentState().getDirectSuccessor(listName);
        }
        if (list != null) {
            // Without a sub-name the concept hangs directly off the list, so only the relation to
            // it is deleted and relationId is not consulted.
            if (subName == null) {
                IRelationInt r = list.getOutcomingRelation(concept);
                if (r != null) {
                    r.delete();
                }
            } else {
                // Each entry is examined through the relation that leads to it. Deleting that
                // relation removes the entry from the list.
                for (final IRelationInt rel : list.getOutcomingRelations()) {
                    final IConceptInt listElement = (IConceptInt) rel.getEnd();
                    // An entry without a "Язык ИРУО" successor is treated as stale and removed,
                    // and the scan continues.
                    IConceptInt c = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                    if (c == null) {
                        rel.delete(); // not in database (maybe deleted from another state)
                    } else if (c.is(concept) && (((Long)listElement.getDirectSuccessorByMeta("отношение").getValue()).longValue() == relationId)) {
                        rel.delete();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Empties a list by deleting the current state's relation to it and generating a fresh empty
     * node with the same name. A list that was never created stays absent.
     */
    private void clearList(String listName) throws StorageException {
        final IConceptInt currentState = getCurrentState();
        IRelationInt relToList = currentState.getOutcomingRelation(listName);
        if (relToList != null) {
            relToList.delete();
            ((IConceptGenerator) currentState).generateCopy(listName);
        }
    }

    /**
     * Concept-only membership test. It deletes nothing, unlike the overload that also checks the
     * relation id.
     */
    private boolean inList(String listName, String subName, IConcept concept) throws StorageException {
        IConceptInt list = getCurrentState().getDirectSuccessor(listName);
        // With a null sub-name the concept is looked for directly under the list node. Otherwise
        // it is looked for one level down, under each entry.
        if (subName == null) {
            return list != null && list.hasDirectSuccessor(concept);
        } else {
            // A missing list means not present, so the result is false.
            if (list != null) {
                for (final IConceptInt conc : list.getDirectSuccessors()) {
                    if (conc.hasDirectSuccessor(concept)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns true for the first entry whose linked concept and stored id both match. Entries
     * missing their concept are deleted during the scan.
     */
    private boolean inList(String listName, String subName, IConcept concept, long relationId) throws StorageException {
        boolean res = false;
        IConceptInt list = getCurrentState().getDirectSuccessor(listName);
        if (list != null) {
            for (IConceptInt listElement : list.getDirectSuccessors()) {
                // A missing concept means the entry refers to something no longer in the database.
                IConcept c = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c == null) {
                    listElement.delete(); // not in database (maybe deleted from another state)
                } else {
                    IConcept relationC = listElement.getDirectSuccessorByMeta("отношение");
                    // Entries without an "отношение" value cannot match an id and are skipped, not
                    // deleted.
                    if (relationC == null) {
                        continue;
                    }
                    long relOrMetaRelId = ((Long)relationC.getValue()).longValue();
                    // For example, with relationId 42 an entry for the same concept stored with 17
                    // is skipped, and the scan continues to the next entry.
                    if (relationId == relOrMetaRelId && c.is(concept)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the first entry that links the concept. When relationId is non-zero, that entry must
     * also store the same id.
     */
    private IConceptGenerator findInList(String listName, IConcept concept, long relationId) throws StorageException {
        IConceptGenerator list = (IConceptGenerator) getCurrentState().getDirectSuccessor(listName);
        // The stored id is read only when relationId is non-zero. For a 0 request it stays 0, so
        // the id comparison always holds and only the concept decides.
        long relOrMetaRelId = 0L;
        if (list != null) {
            for (IConceptInt listElement : ((IConceptInt) list).getDirectSuccessors()) {
                IConcept c = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c == null) {
                    listElement.delete(); // not in database (maybe deleted from another state)
                } else {
                    // For a non-zero request this expects every live entry to have an "отношение"
                    // value.
                    if (relationId != 0L) {
                        relOrMetaRelId = ((Long)listElement.getDirectSuccessorByMeta("отношение").getValue());
                    }
                    // Matching is against the linked concept, but the returned generator is the
                    // list entry itself, so callers can edit or delete that entry.
                    if (c.is(concept) && relationId == relOrMetaRelId) {
                        return (IConceptGenerator) listElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the incoming relations from the same inforesource and keeps the last one whose
     * meta-relation has the given id, so with several matches the one latest in iteration order
     * wins.
     */
    IRelationInt getLastGeneratedRelForUnfolding(IConcept c, long metaRelId) throws StorageException {
        IRelationInt newRel = null;
        for (IRelationInt rel : ((IConceptInt) c).getIncomingRelationsFromSameInforesource()) {
            if (rel.getMetaRelation().is(metaRelId)) {
                newRel = rel;
            }
        }
        // The assertion is checked only when assertions are enabled. Otherwise a missing match
        // returns null.
        assert newRel != null;
        return newRel;
    }

    /**
     * Recursively unfolds c and every non-terminal descendant, taking each child's id from the
     * relation it was reached by.
     */
    void addToUnfoldedWithAllSubconcepts (IConceptInt c, long rid, IConceptInt headc, List<Long> unfoldedConceptsIds)
            throws StorageException, MasException {
        // Stops growing once the unfolded list has more than 1000 entries. Branches reached later
        // are simply not unfolded, which bounds the work on large networks.
        if (getCurrentState().getDirectSuccessor("развернутые понятия").getDirectSuccessors().length > 1000) {
        	return;
        }

        // A concept is unfolded only if it is non-terminal, belongs to the same inforesource as
        // the concept it was reached from, and has not been visited. The id list keeps cycles from
        // recursing forever.
        if (c.isNonterminal() && c.getInforesource().is(headc.getInforesource()) && !unfoldedConceptsIds.contains(c.getId())) {
            addToUnfolded(c, rid, false);
            unfoldedConceptsIds.add(c.getId());
            // Recursion is depth-first, with c becoming the head whose inforesource the children
            // are compared against.
            for (IRelationInt outRel : c.getOutcomingRelations()) {
                addToUnfoldedWithAllSubconcepts((IConceptInt) outRel.getEnd(), outRel.getId(), c, unfoldedConceptsIds);
            }
        }
    }

    /**
     * Recursively removes the unfolded entries for c and its descendants. hashedUnfolds maps each
     * (concept id, relation id) pair to its unfolded entry, and only pairs present in the map are
     * processed.
     */
    void removeFromUnfoldedWithAllSubconcepts(IConceptInt c, long rid, Map<ConceptsPair, IConceptInt> hashedUnfolds)
            throws StorageException {
        // The key pairs the concept with the relation it was reached by, so the same concept under
        // another relation is handled separately.
        ConceptsPair pair = new ConceptsPair(c.getId(), rid);
        IConceptInt unfolded;
        if ((unfolded = hashedUnfolds.get(pair)) != null) {
            final IConceptGenerator edition;
            // Any editing entry for the same pair is deleted with the unfolded entry.
            if ((edition = findInEditing(c, rid)) != null) {
                ((IConceptInt) edition).delete();
            }
            IConceptGenerator openedGeneration;
            // Every generation entry of the concept is removed, whatever its meta-relation, by
            // looping until findFirstInGeneration finds none.
            while ((openedGeneration = findFirstInGeneration(c)) != null) {
                ((IConceptInt) openedGeneration).delete();
            }
            // The pair is removed from the map before recursing, so a cycle back to it finds no
            // entry and stops.
            hashedUnfolds.remove(pair);
            unfolded.delete();
            // Children are visited through every outgoing relation, but a child whose pair is not
            // in the map is skipped along with its whole subtree.
            for (IRelationInt outRel : c.getOutcomingRelations()) {
                removeFromUnfoldedWithAllSubconcepts((IConceptInt) outRel.getEnd(), outRel.getId(), hashedUnfolds);
            }

        }
    }

    /**
     * Replaces the "группа" value on an unfolded entry by deleting the old value and adding the
     * new one. A null head does nothing.
     */
    void switchChildrenGroupInUnfolded(IConceptGenerator unfoldedHead, long groupNumber) throws StorageException {
        if (unfoldedHead != null) {
            IConceptInt oldGroupNumber = ((IConceptInt) unfoldedHead).getDirectSuccessorByMeta("группа");
            if (oldGroupNumber != null) {
                oldGroupNumber.delete();
            }
            unfoldedHead.generateWithValue("группа", groupNumber);
        }
    }

    /**
     * Resets the three modification lists and prunes the unfolded list. The editing, generation
     * and inverting lists are replaced with empty nodes.
     */
    void clearModificationListsInState() throws StorageException {
        // clear editing
        clearList("редактируемые понятия");

        // clear unfolded
        final IConceptInt unfConceptsList = getCurrentState().getDirectSuccessor("развернутые понятия");
        // Unfolded entries are kept only for live, non-terminal concepts of the current concept's
        // inforesource.
        if (unfConceptsList != null) { // delete unneeded loops
            for (final IRelationInt relToUnfold : unfConceptsList.getOutcomingRelations()) {
                final IConceptInt unfolding = (IConceptInt) relToUnfold.getEnd();
                final IConcept unfoldedConcept = unfolding.getDirectSuccessorByMeta("Язык ИРУО");
                // A missing concept is checked first, so isTerminal and getInforesource are never
                // called on null.
                if (unfoldedConcept == null || unfoldedConcept.isTerminal() || !unfoldedConcept.getInforesource().is(getCurrentConcept().getInforesource())) {
                    // missing, terminal or foreign concept
                    relToUnfold.delete();
                } else {
                    // Of several entries for one concept, only the first in list order survives.
                    // Later ones, added for loops or cycles, are deleted.
                    if (!findFirstInUnfolded(unfoldedConcept).is(unfolding)) {
                        relToUnfold.delete(); // delete the loop
                    }
                }
            }
        }

        // clear generating
        clearList("порождения");

        // clear inverting
        clearList("изменения типа наборов отношений");
    }

    IConceptGenerator addToAutoGenerated(IConcept concept, long relationId) throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        // The list node is created the first time an entry is added.
        IConceptGenerator agen = (IConceptGenerator) ((IConceptInt)localRootGen).getDirectSuccessor("автопорожденные понятия");
        if (agen == null) {
            agen = localRootGen.generateCopy("автопорожденные понятия");
        }
        agen = agen.generateCopy("agen");
        agen.generateLink ("инфоресурс", concept);
        agen.generateWithValue("отношение", relationId);
        // The timestamp is the moment of the call, taken from new Date().
        agen.generateWithValue("дата", new Date());
        return agen;
    }

    IConceptInt findInAutoGenerated(IConcept concept, long relationId) throws StorageException {
        final IConceptInt listHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("автопорожденные понятия");
        if (listHead != null) {
            long relId = 0L;
            for (IConceptInt listElement : listHead.getDirectSuccessors()) {
                IConcept c = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c == null) {
                    listElement.delete(); // not in database (maybe deleted from another state)
                } else {
                    // The stored id is read only for a non-zero relationId. For 0, relId stays 0
                    // and matches.
                    if (relationId != 0) {
                        relId = ((Long)listElement.getDirectSuccessorByMeta("отношение").getValue());
                    }
                    if (c.is(concept) && relationId == relId) {
                        return listElement;
                    }
                }
            }
        }
        return null;
    }

    void clearAutoGeneratedList() throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        final IRelationInt relToList = ((IConceptInt)localRootGen).getOutcomingRelation("автопорожденные понятия");
        if (relToList != null) {
            relToList.delete();
            localRootGen.generateCopy("автопорожденные понятия");
        }
    }

    /**
     * Puts the concept at the top of the buffer and records its options. A concept already in the
     * buffer is moved to the top, not duplicated.
     */
    IConceptInt putToBuffer(final IConceptInt concept, String specifier, String restrictorRef, String restrictorNew, String restrictorClone) throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        IConceptGenerator buffer = (IConceptGenerator) ((IConceptInt)localRootGen).getDirectSuccessor("📋");
        // On creation the buffer node also gets its comment set.
        if (buffer == null) {
            buffer = localRootGen.generateCopy("📋");
            ((IConceptInt)buffer).getEditor().setComment("буфер");
        }
        // if already exists
        for (final IRelationInt relToBufferElement : ((IConceptInt)buffer).getOutcomingRelations()) {
            // A match is by concept identity, and its stored options are then updated through
            // saveBufferConceptInfo.
            final IConcept bufferElement = relToBufferElement.getEnd();
            if (bufferElement.is(concept)) {
                ((IConceptInt)buffer).getEditor().sinkOutcomingRelation(relToBufferElement, true); // move on top
    	        saveBufferConceptInfo(concept, specifier, restrictorRef, restrictorNew, restrictorClone);
                return concept;
            }
        }
        // create new one
        final IRelationInt[] bufferElements = ((IConceptInt)buffer).getOutcomingRelations();
        // The buffer holds at most ten concepts. At ten or more, entries are removed from the end
        // of the relation list, each with its stored info, until fewer than ten remain. For
        // example, with exactly ten, only the last is dropped, leaving nine before the new one
        // makes ten again.
        if (bufferElements.length >= 10) {
            // Walking backwards from the last relation removes the entries that are furthest from
            // the top first.
            for (int i = bufferElements.length - 1; i >= 0; --i) {
                removeFromBufferConceptInfo(bufferElements[i].getEnd());
                bufferElements[i].delete();
                // The count is re-read after each deletion, because bufferElements is a snapshot
                // taken before the loop.
                if (((IConceptInt) buffer).getOutcomingRelations().length < 10) {
                    break;
                }
            }
        }
        // The new concept is linked in and then moved to the top like an existing one.
        final IRelation relToBufferElement = buffer.generateLink("инфоресурс", concept);
        ((IConceptInt)buffer).getEditor().sinkOutcomingRelation(relToBufferElement, true); // move on top
        saveBufferConceptInfo(concept, specifier, restrictorRef, restrictorNew, restrictorClone);
        return concept;
    }

    /**
     * Stores the specifier and three restrictor flags for a buffered concept, in one "buf" entry
     * per concept under the local root. Each flag is true only for the exact string "on"; null or
     * any other value gives false.
     */
    void saveBufferConceptInfo(IConceptInt concept, String specifier, String restrictorRef, String restrictorNew, String restrictorClone) throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        IConceptGenerator bufferInfo = (IConceptGenerator) ((IConceptInt)localRootGen).getDirectSuccessor("информация о понятиях из буфера");
        // The info list is created on first use so a new element always has a parent.
        if (bufferInfo == null) {
            bufferInfo = localRootGen.generateCopy("информация о понятиях из буфера");
        }
        // The existing element, if any, is looked up before any writing. That lookup may delete
        // stale elements.
        final IConceptInt bufferInfoElement = getBufferConceptInfo(concept);
        // A null specifier leaves an existing element unchanged, so its earlier options stay in
        // force.
        if (specifier != null) {
            if (bufferInfoElement != null) {
                final IConceptGenerator bufferInfoElementGenerator = bufferInfoElement.getGenerator();
                IConceptInt relationSpecifier = bufferInfoElement.getDirectSuccessorByMeta("спецификатор");
                if (relationSpecifier != null) {
                    relationSpecifier.getEditor().setValue(specifier);
                } else {
                    bufferInfoElementGenerator.generateWithValue("спецификатор", specifier);
                }
                IConceptInt relationRestrictorRef = bufferInfoElement.getDirectSuccessorByMeta("ограничитель ссылка");
                if (relationRestrictorRef != null) {
                    // Each value is updated in place when present and generated otherwise, so an
                    // element never gets a second copy of the same field.
                    relationRestrictorRef.getEditor().setValue("on".equals(restrictorRef));
                } else {
                    bufferInfoElementGenerator.generateWithValue("ограничитель ссылка", "on".equals(restrictorRef));
                }
                IConceptInt relationRestrictorNew = bufferInfoElement.getDirectSuccessorByMeta("ограничитель новый");
                if (relationRestrictorNew != null) {
                    relationRestrictorNew.getEditor().setValue("on".equals(restrictorNew));
                } else {
                    bufferInfoElementGenerator.generateWithValue("ограничитель новый", "on".equals(restrictorNew));
                }
                IConceptInt relationRestrictorClone = bufferInfoElement.getDirectSuccessorByMeta("ограничитель клон");
                if (relationRestrictorClone != null) {
                    relationRestrictorClone.getEditor().setValue("on".equals(restrictorClone));
                } else {
                    bufferInfoElementGenerator.generateWithValue("ограничитель клон", "on".equals(restrictorClone));
                }
            }
        }
        // A new info element is appended only when the concept has none yet; an existing element
        // was updated above. getBufferConceptInfo returns the first match.
        if (bufferInfoElement != null) {
            return;
        }
        // A new element always links the concept, even when no options are given.
        final IConceptGenerator newBufferInfoElement = bufferInfo.generateCopy("buf");
        newBufferInfoElement.generateLink("инфоресурс", concept);
        // Options are written only when a specifier is given. Without one the element carries just
        // the link.
        if (specifier != null) {
            newBufferInfoElement.generateWithValue("спецификатор", specifier);
            newBufferInfoElement.generateWithValue("ограничитель ссылка", "on".equals(restrictorRef));
            newBufferInfoElement.generateWithValue("ограничитель новый", "on".equals(restrictorNew));
            newBufferInfoElement.generateWithValue("ограничитель клон", "on".equals(restrictorClone));
        }
    }

    /**
     * Returns the buffered concept itself as found among the buffer's direct successors, or null
     * when the buffer is absent or lacks it.
     */
    IConceptInt getFromBuffer(IConcept concept) throws StorageException {
        final IConceptInt buffer = ((IInforesourceInt) local).getRoot().getDirectSuccessor("📋");
        if (buffer != null) {
            // The buffer's direct successors are the buffered concepts themselves, so they are
            // compared directly instead of through "Язык ИРУО".
            for (IConceptInt bufferElement : buffer.getDirectSuccessors()) {
                if (bufferElement.is(concept)) {
                    return bufferElement;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first info element that links the concept. Elements whose concept is gone are
     * deleted while scanning.
     */
    IConceptInt getBufferConceptInfo(IConcept concept) throws StorageException {
        IConceptInt bufferInfo = ((IInforesourceInt) local).getRoot().getDirectSuccessor("информация о понятиях из буфера");
        if (bufferInfo != null) {
            for (IConceptInt bufferInfoElement : bufferInfo.getDirectSuccessors()) {
                IConcept c = bufferInfoElement.getDirectSuccessorByMeta("Язык ИРУО");
                // This lookup can delete elements, so it is not read-only.
                if (c == null) {
                    bufferInfoElement.delete(); // not in database (maybe deleted from another state)
                } else {
                    if (c.is(concept)) {
                        return bufferInfoElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes the relation to the first info element for the concept. putToBuffer calls this for
     * each concept it evicts.
     */
    void removeFromBufferConceptInfo(IConcept concept) throws StorageException {
        final IConceptInt bufferInfo = ((IInforesourceInt) local).getRoot().getDirectSuccessor("информация о понятиях из буфера");
        if (bufferInfo != null) {
            // Iterating relations rather than successors lets the matching element be detached by
            // deleting its relation.
            for (final IRelationInt relToBufferInfoElement : bufferInfo.getOutcomingRelations()) {
                final IConceptInt bufferInfoElement = (IConceptInt) relToBufferInfoElement.getEnd();
                IConcept c = bufferInfoElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c == null) {
                    bufferInfoElement.delete(); // not in database (maybe deleted from another state)
                } else {
                    if (c.is(concept)) {
                        relToBufferInfoElement.delete();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Counts external agent calls still outstanding for the current state. The counter is created
     * at 1 on the first call and incremented after that. With no current state nothing is
     * recorded.
     */
    void increaseExternalCallsCount() throws StorageException {
        IConceptInt currentState = getCurrentState();
        if (currentState != null) {
            IConceptInt callToAgent = currentState.getDirectSuccessorByMeta("количество выполняемых обращений к агенту");
            // The counter is found by meta name, so it is one value node per state.
            if (callToAgent == null) {
                ((IConceptGenerator) currentState).generateWithValue("количество выполняемых обращений к агенту", 1);

            } else {
                final IConceptEditorInt cEditor = callToAgent.getEditor();
                cEditor.increaseAndGet(1L);
            }
        }
    }

    /**
     * Decrements the outstanding-call counter and returns true only when it reaches zero, that is,
     * when the last pending external call has finished. Each call here is expected to pair with an
     * earlier increaseExternalCallsCount.
     */
    @SuppressWarnings("ConstantConditions")
    boolean decreaseExternalCallsCount() throws PlatformException {
        IConceptInt currentState = getCurrentState();
        String errorMessage;
        if (currentState != null) {
            IConceptInt callToAgent = currentState.getDirectSuccessorByMeta("количество выполняемых обращений к агенту");
            if (callToAgent != null) {
                // For example, with two calls pending the first completion returns false (2 to 1)
                // and the second returns true (1 to 0).
                return callToAgent.getEditor().decreaseAndGet(1L) == 0L;
            } else {
                errorMessage = "Отработал неучтенный вызов внешнего агента";
            }
        } else {
            errorMessage = "Отсутствуют локальные данные после вызова внешнего агента";
        }

        // A missing counter or a missing state is logged and then thrown as a MasException.
        L.error(errorMessage);
        throw new MasException(errorMessage);
    }

    /**
     * Marks every given concept, and one incoming relation of each, as created by the running
     * service's user, with modification type CREATION.
     */
    void addCreatorAndModifier(Collection<IConcept> concepts) throws StorageException {
        // One user is looked up and applied to the whole collection.
        final IConcept user = ((IRunningServiceInt) runningService).getUser();
        for (final IConcept concept : concepts) {
            final IConceptInt conceptInt = (IConceptInt) concept;
            // set creator and modificator
            {
                final IConceptEditorInt cEditor = conceptInt.getEditor();
                cEditor.setCreator(user);
                cEditor.setModificationInfo(user, ModificationType.CREATION);
            }

            // set relation creator and modificator
            {
                // Prefers the first incoming relation from the same inforesource. Only when there
                // is none does it take the last of all incoming relations, so each concept is
                // expected to have at least one.
                IRelationInt[] inRels = conceptInt.getIncomingRelationsFromSameInforesource();
                final IRelationInt inRelation;
                if (inRels.length > 0) {
                    inRelation = inRels[0];
                } else {
                    // This fallback covers concepts reached only from another inforesource.
                    inRels = conceptInt.getIncomingRelations();
                    inRelation = inRels[inRels.length - 1];
                }
                final IRelationEditor rEditor = inRelation.getEditorUnsafe();
                rEditor.setCreator(user);
                rEditor.setModificationInfo(user, ModificationType.CREATION);
            }
        }
    }

    /**
     * Collects the top concept and every descendant reachable through successors of the processed
     * inforesource, breadth-first. The top concept is included whatever its inforesource.
     */
    Collection<IConcept> collectSubNetworkConcepts(final IConceptInt topConcept) throws StorageException {
        final Map<Long, IConcept> concepts = new HashMap<>();
        final Queue<IConceptInt> queue = new ArrayDeque<>();
        // Keying the map by id both collects the result and marks visited concepts, so shared or
        // cyclic successors are added and queued only once.
        concepts.put(topConcept.getId(), topConcept);
        queue.add(topConcept);
        // The inforesource id is read once, before the traversal.
        final long processedInforesourceId = getProcessedInforesource().getId();
        IConceptInt currentConcept;
        while ((currentConcept = queue.poll()) != null) {
            // A child from another inforesource is neither collected nor expanded, so anything
            // reachable only through it is left out.
            for (final IConceptInt child : currentConcept.getDirectSuccessors()) {
                // only owned concepts
                if (child.getInforesource().is(processedInforesourceId) && !concepts.containsKey(child.getId())) {
                    concepts.put(child.getId(), child);
                    queue.add(child);
                }
            }
        }
        // The result is the map's values view, in no particular order.
        return concepts.values();
    }
}

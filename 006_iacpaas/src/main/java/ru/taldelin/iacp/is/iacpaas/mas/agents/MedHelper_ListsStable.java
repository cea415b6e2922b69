package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Класс, имеющий ссылку на редактируемый ИР и результат последней операции --
 * открытую под-сеть, и содержащий методы для операций "низкого уровня" с
 * данным ИР: раскрыть понятие, редактировать, породить, изменить.
 */
abstract class MedHelper_ListsStable extends MedHelper_LSDStable {
    /**
     * Logger written to when full unfolding prepares a subnetwork message for an external agent.
     */
    public final static Logger L = LoggerFactory.getLogger(EditViewHelper_Lists.class);

    MedHelper_ListsStable(IRunningService runningService, IInforesource externalAgent) {
        super(runningService, externalAgent);
    }

    /**
     * prePrepareForNavigation returns null when there is nothing to show; otherwise the root is
     * unfolded under relation id 0, and callFromJS doubles as the duplicate check, so a repeated
     * call from the page reuses the root's existing entry instead of adding another.
     */
    void prepareForNavigation(UiParamsMessage msg, MedHelper_StemStable.UiParamsMessageResultCreator rc, boolean callFromJS) throws StorageException {
        IConcept processedIrRoot;
        if (null != (processedIrRoot = prePrepareForNavigation(msg, rc, callFromJS))) {
            addToUnfolded(processedIrRoot, 0L, callFromJS);
        }
    }

    /**
     * The unfolding is added after the superclass switch, so it lands in whatever
     * getCurrentState() returns once the switch is done; it is added without a duplicate check,
     * and link info is applied only when a buffer string is passed.
     */
    @Override
    void switchToNewState(IConcept c, long rid, IConcept generatedFor, IConcept generedForUnf, IConcept generedForUnfMeta, IConcept generedForEdit, Long editId, String buf) throws StorageException {
        super.switchToNewState(c, rid, generatedFor, generedForUnf, generedForUnfMeta, generedForEdit, editId, buf);
        addToUnfolded(c, rid, false);
        if (buf != null)
            setLinkInfo(generedForUnf, generedForUnfMeta, generedForEdit, editId, buf);
    }

    /**
     * Restores what was open while choosing a link target. Either the unfolded entries saved at
     * the local root by an earlier call are relinked into the current list, or, when nothing is
     * saved, the Fund path down to the processed inforesource is unfolded. Then the buffer node is
     * unfolded and the current list is saved at the root again for the next call. The superclass
     * part runs first, before any list is touched.
     */
    @Override
    void setLinkInfo(IConcept generedForUnf, IConcept generedForUnfMeta, IConcept generedForEdit, Long editId, String buf) throws StorageException {
        super.setLinkInfo(generedForUnf, generedForUnfMeta, generedForEdit, editId, buf);
        IConceptGenerator openConcepts = (IConceptGenerator) getCurrentState().getDirectSuccessor("развернутые понятия");
        final IConceptInt previousOpenConcepts = ((IInforesourceInt) local).getRoot()
                .getDirectSuccessor("открытые понятия при ссылании");
        // A saved node exists only if an earlier call stored it and it has not been deleted since;
        // after its entries are relinked it is deleted, so the next call takes the Fund-path
        // branch unless it has been saved again.
        if (previousOpenConcepts != null) {
            for (IConceptInt previousOpenConcept : previousOpenConcepts.getDirectSuccessor("развернутые понятия").getDirectSuccessors()) {
                openConcepts.generateLink("unf", previousOpenConcept);
            }
            previousOpenConcepts.delete();
        } else {
            final IInforesource processedInforesource = getProcessedInforesource();
            final IConceptInt user = ((IRunningServiceInt) runningService).getUser();
            IConceptInt someRoot;
            String irPath;
            // The walk starts from the user's "Мой Фонд" or from fundRoot depending on
            // isSecondAdmSys, and the path name is computed to match: relative to the user in the
            // first case and absolute in the second.
            if (((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys()) {
                someRoot = user.getDirectSuccessor("Мой Фонд");
                irPath = FundUtils.getInforesourceFullOrShortName(processedInforesource, user);
            } else {
                someRoot = fundRoot;
                irPath = FundUtils.getInforesourceFullOrShortName(processedInforesource);
            }
            // The path name is split into its elements, and each element names an outgoing
            // relation to follow.
            final String[] splittedPath = Pathes.split(irPath);
            // раскрыть в Фонде путь к обрабатываемому ИР
            if (!processedInforesource.is(someRoot.getInforesource()) && splittedPath.length > 1) {
                // The walk moves one relation at a time. An element with no matching relation is
                // skipped and c stays put, so the next element is looked up from the last concept
                // found. Example: elements [A, B] with A missing under the root means B is looked
                // up on the root itself. Each concept reached is unfolded with a duplicate check,
                // so entries already present only get their relation id updated. A path of one
                // element, or an inforesource that is the root's own, unfolds nothing.
                IConceptInt c = someRoot;
                for (String pathElement : splittedPath) {
                    final IRelationInt outcomingRelation = c.getOutcomingRelation(pathElement);
                    if (outcomingRelation != null) {
                        c = (IConceptInt) outcomingRelation.getEnd();
                        addToUnfolded(c, outcomingRelation.getId(), true);
                    }
                }
            }
        }

        // The buffer node under the local root is found by its relation name; if the buffer has
        // been created, it is unfolded with a duplicate check, so the buffer stays visible in link
        // mode.
        IRelationInt relToBuffer = ((IConceptInt) local.generateFromRoot()).getOutcomingRelation("\uD83D\uDCCB");
        if (relToBuffer != null) {
            addToUnfolded(relToBuffer.getEnd(), relToBuffer.getId(), true);
        }
        // Saves the current unfolded list under the local root; setLinkInfo and removeFromList
        // (for the link-mode list name) read it back from there.
        local.generateFromRoot().generateULink("открытые понятия при ссылании", openConcepts);
    }

    /**
     * With checkInUnfolded, the first existing entry for c (matched by concept only, because
     * findFirstInUnfolded passes rid 0) has its "отношение" value overwritten and is returned, so
     * no duplicate is added. Otherwise a new "unf" entry is always appended. Example: c already
     * unfolded under relation 5; addToUnfolded(c, 9, true) changes that entry to 9, while
     * addToUnfolded(c, 9, false) leaves it and adds a second entry with 9.
     */
    IConceptGenerator addToUnfolded(IConcept c, long rid, boolean checkInUnfolded) throws StorageException {
        if (checkInUnfolded) {
            IConceptInt oldUnfold = (IConceptInt) findFirstInUnfolded(c);
            if (oldUnfold != null) {
                oldUnfold.getDirectSuccessorByMeta("отношение").getEditor().setValue(rid);
                return oldUnfold.getGenerator();
            }
        }

        IConceptGenerator unfoldHead = addToList("развернутые понятия", "unf", c);
        unfoldHead.generateWithValue("отношение", rid);
        return unfoldHead;
    }

    /**
     * In link mode the same (concept, relation) entry is also removed from the list saved at the
     * local root, so setLinkInfo does not restore it later.
     */
    void removeFromUnfolded(IConcept c, long rid) throws StorageException {
        removeFromList("развернутые понятия", "unf", c, rid);

        if (isLinkMode()) {
            removeFromList("открытые понятия при ссылании", "unf", c, rid);
        }
    }

    /**
     * Ignores relation ids: true when any "unf" entry has c among its direct successors.
     */
    boolean isInUnfolded(IConcept c) throws StorageException {
        return inList("развернутые понятия", "unf", c);
    }

    /**
     * Requires both the concept and the stored relation id to match.
     */
    boolean isInUnfolded(IConcept c, long rid) throws StorageException {
        return inList("развернутые понятия", "unf", c, rid);
    }


    /**
     * Passing 0 makes findInList ignore relation ids and return the first entry for c in list
     * order.
     */
    IConceptGenerator findFirstInUnfolded(IConcept c) throws StorageException {
        return findInList("развернутые понятия", c, 0);
    }

    IConceptGenerator findInUnfolded(IConcept c, long relId) throws StorageException {
        return findInList("развернутые понятия", c, relId);
    }


    /**
     * clearListsInState empties the edit, generation and inversion lists first, so after this call
     * the new edit entry is the only entry in those lists. If c is not yet unfolded under rid, one
     * of its incoming relations must carry that id; otherwise a StorageException is thrown before
     * any edit entry is added. The entry stores the relation id and, when c has an original
     * concept, an "исходное понятие" link to it.
     */
    IConceptGenerator addToEditing(IConcept c, long rid) throws StorageException {
        clearListsInState();

        if (!isInUnfolded(c, rid)) {
            IRelation relation = null;
            for (IRelationInt rel : ((IConceptInt) c).getIncomingRelations())
                if (rel.is(rid)) {
                    relation = rel;
                    break;
                }
            if (relation == null)
                throw new StorageException("Ошибка редактирования: у понятия " + getConceptNameOrValueWithSortBlob(c) +
                        " отсутствует входящее отношение с id = " + rid);
            // The negated checkLoopOrCycle result is the duplicate-check flag: when it returns
            // false, an existing unfolding of c is retargeted to rid; when it returns true, a
            // separate entry for this relation is appended.
            addToUnfolded(c, rid, !checkLoopOrCycle(relation.getBegin(), c));
        }
        IConceptGenerator newEditElem = addToList("редактируемые понятия", "редактирование", c);
        newEditElem.generateWithValue("отношение", rid);
        final IConcept originalConcept = c.getOriginalConcept();
        if (originalConcept != null)
            newEditElem.generateULink("исходное понятие", originalConcept);

        return newEditElem;
    }

    /**
     * After the edit entry is removed, the unfolding is removed completely for a terminal concept
     * or one from another inforesource than the current concept's. For other concepts, the (c,
     * rid) unfolding is deleted only when it is not the first unfolding of c, so c keeps one
     * unfolded entry. Example: entries (c,5) then (c,7); removeFromEditing(c,7) deletes the second
     * entry, while removeFromEditing(c,5) keeps the first.
     */
    void removeFromEditing(IConcept c, long rid) throws StorageException {
        removeFromList("редактируемые понятия", "редактирование", c, rid);

        if (c.isTerminal() || !c.getInforesource().is(getCurrentConcept().getInforesource())) {
            removeFromUnfolded(c, rid);
        } else {
            IConceptGenerator unfolded;
            if (!findFirstInUnfolded(c).is(unfolded = findInUnfolded(c, rid)))
                ((IConceptInt) unfolded).delete();
        }
    }

    boolean isInEditing(IConcept c, long relId) throws StorageException {
        return inList("редактируемые понятия", "редактирование", c, relId);
    }

    /**
     * Relation id 0 means any relation; the first edit entry for c is returned.
     */
    IConceptGenerator findFirstInEditing(IConcept c) throws StorageException {
        return findInList("редактируемые понятия", c, 0);
    }

    IConceptGenerator findInEditing(IConcept c, long relId) throws StorageException {
        return findInList("редактируемые понятия", c, relId);
    }

    /**
     * Clears the edit, generation and inversion lists, then stores the meta-relation id and, for a
     * non-null non-empty type, a "тип порождаемого понятия" path joined with that type name.
     */
    IConceptGenerator addToGeneration(IConcept c, long metaRelId, String metaConcType) throws StorageException {
        clearListsInState();

        IConceptGenerator newGenElem = addToList("порождения", "порождение", c);
        newGenElem.generateWithValue("отношение", metaRelId);
        if (metaConcType != null && !"".equals(metaConcType))
            newGenElem.generatePath(Pathes.join("тип порождаемого понятия", metaConcType));
        return newGenElem;
    }

    void removeFromGeneration(IConcept c, long metaRelId) throws StorageException {
        removeFromList("порождения", "порождение", c, metaRelId);
    }

    boolean isInGeneration(IConcept c, long metaRelId) throws StorageException {
        return inList("порождения", "порождение", c, metaRelId);
    }

    /**
     * Used by removeFromUnfoldedWithAllSubconcepts in a loop until it returns null, since it
     * matches c under any meta relation.
     */
    IConceptGenerator findFirstInGeneration(IConcept c) throws StorageException {
        return findInList("порождения", c, 0);
    }

    IConceptGenerator findInGeneration(IConcept c, long metaRelId) throws StorageException {
        return findInList("порождения", c, metaRelId);
    }

    /**
     * Clears the same three lists as addToEditing, then stores one "метка метапонятия" value for
     * each element of the set; an empty set adds the entry with no labels.
     */
    IConceptGenerator addToInverting(IConcept c, long rid, Set<String> metaConceptsNamesOrValues) throws StorageException {
        clearListsInState();

        IConceptGenerator newInvertElem = addToList("изменения типа наборов отношений", "изменение типа набора отношений", c);
        newInvertElem.generateWithValue("отношение", rid);
        for (String metaConceptNameOrValue : metaConceptsNamesOrValues) {
            newInvertElem.generateWithValue("метка метапонятия", metaConceptNameOrValue);
        }
        return newInvertElem;
    }

    void removeFromInverting(IConcept c, long rid) throws StorageException {
        removeFromList("изменения типа наборов отношений", "изменение типа набора отношений", c, rid);
    }

    IConceptGenerator findInInverting(IConcept c, long rid) throws StorageException {
        return findInList("изменения типа наборов отношений", c, rid);
    }

    /**
     * Unlike edit and generation entries, structural and textual representation entries are
     * appended without clearing or a duplicate check, so several can coexist.
     */
    IConceptGenerator addToStructRepresentationList(IConcept c, long rid) throws StorageException {
        IConceptGenerator structRepresentationElem = addToList("структурное представление", "stct", c);
        structRepresentationElem.generateWithValue("отношение", rid);
        return structRepresentationElem;
    }

    void removeFromStructRepresentationList(IConcept c, long rid) throws StorageException {
        removeFromList("структурное представление", "stct", c, rid);
    }

    IConceptGenerator findInStructRepresentationList(IConcept c, long rid) throws StorageException {
        return findInList("структурное представление", c, rid);
    }

    IConceptGenerator addToTextRepresentationList(IConcept c, long rid) throws StorageException {
        IConceptGenerator textRepresentationElem = addToList("текстовое представление", "txt", c);
        textRepresentationElem.generateWithValue("отношение", rid);
        return textRepresentationElem;
    }

    void removeFromTextRepresentationList(IConcept c, long rid) throws StorageException {
        removeFromList("текстовое представление", "txt", c, rid);
    }

    IConceptGenerator findInTextRepresentationList(IConcept c, long rid) throws StorageException {
        return findInList("текстовое представление", c, rid);
    }


    /**
     * Creates the list node under the current state on first use. With a subName, each call
     * appends a new child entry and links c from it; with null, c is linked straight from the list
     * node. There is no duplicate check, so callers check first when that matters.
     */
    private IConceptGenerator addToList(String listName, String subName, IConcept c) throws StorageException {

        IConceptInt currentState = getCurrentState();
        IConceptGenerator g = (IConceptGenerator) currentState.getDirectSuccessor(listName);
        if (g == null)
            g = currentState.getGenerator().generateCopy(listName);

        if (subName != null)
            g = g.generateCopy(subName);
        g.generateLink("инфоресурс", c);
        return g;
    }

    /**
     * The link-mode list is read from the local root's saved node, and every other list from the
     * current state; an absent list is a no-op. With a subName, the scan deletes entries lacking a
     * "Язык ИРУО" successor as it passes them, and deletes only the first entry matching both
     * concept and relation id before stopping, so later duplicates stay.
     */
    private void removeFromList(String listName, String subName, IConcept c, long rid) throws StorageException {
        IConceptInt list = null;
        if ("открытые понятия при ссылании".equals(listName)) {
            final IConceptInt linkingUnfoldedList = ((IInforesourceInt) local).getRoot().getDirectSuccessor(listName);
            if (linkingUnfoldedList != null)
                list = linkingUnfoldedList.getDirectSuccessor("развернутые понятия");
        } else {
            list = getCurrentState().getDirectSuccessor(listName);
        }
        if (list != null) {
            if (subName == null) {
                IRelationInt r = list.getOutcomingRelation(c);
                if (r != null)
                    r.delete();
            } else {
                for (IRelationInt rel : list.getOutcomingRelations()) {
                    IConceptInt listElement = (IConceptInt) rel.getEnd();
                    IConceptInt c2 = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                    if (c2 == null) {
                        rel.delete();
                    } else {
                        // Each entry that has a concept is expected to carry an "отношение" value
                        // boxed as Long; the cast and unboxing rely on it.
                        if (c2.is(c) &&
                                ((Long) listElement.getDirectSuccessorByMeta("отношение")
                                        .getValue()).longValue() == rid) {
                            rel.delete();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The relation to the list is deleted and an empty node with the same name is generated, so
     * callers can keep finding the list; a list that was never created stays absent.
     */
    private void clearList(String listName) throws StorageException {
        IConceptInt currentState = getCurrentState();
        IRelationInt relToList = currentState.getOutcomingRelation(listName);
        if (relToList != null) {
            relToList.delete();
            ((IConceptGenerator) currentState).generateCopy(listName);
        }
    }

    /**
     * With a subName, the method checks every entry's direct successors for c and ignores relation
     * ids.
     */
    private boolean inList(String listName, String subName, IConcept c) throws StorageException {
        IConceptInt list = getCurrentState().getDirectSuccessor(listName);
        if (subName == null)
            return list != null && list.hasDirectSuccessor(c);
        if (list != null) {
            for (IConceptInt conc : list.getDirectSuccessors()) {
                if (conc.hasDirectSuccessor(c))
                    return true;
            }
        }
        return false;
    }

    /**
     * Entries without a concept are deleted while scanning; entries without an "отношение" value
     * are skipped. A match needs the same concept and the same relation id.
     */
    private boolean inList(String listName, String subName, IConcept c, long rid) throws StorageException {
        IConceptInt list = getCurrentState().getDirectSuccessor(listName);
        if (list != null) {
            for (IConceptInt listElement : list.getDirectSuccessors()) {
                IConcept c2 = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c2 == null) {
                    listElement.delete();
                    continue;
                }
                IConcept relationC = listElement.getDirectSuccessorByMeta("отношение");
                if (relationC != null) {
                    // The stored value must be a Long for this cast and unboxing to succeed.
                    long metaRid = (long) relationC.getValue();
                    if (rid == metaRid && c2.is(c))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * A rid of 0 works as a wildcard: metaRid is never read and stays 0, so the first entry for c
     * matches. With a non-zero rid, every entry's stored relation is compared. Example: entries
     * (c,5) and (c,7); rid 0 returns the first entry, rid 7 returns the second, and rid 9 returns
     * null. Entries without a concept are deleted as they are met.
     */
    private IConceptGenerator findInList(String listName, IConcept c, long rid) throws StorageException {
        IConceptGenerator listHead = (IConceptGenerator) getCurrentState().getDirectSuccessor(listName);
        long metaRid = 0;
        if (listHead != null) {
            for (IConceptInt listElement : ((IConceptInt) listHead).getDirectSuccessors()) {
                IConcept c2 = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c2 == null) {
                    listElement.delete();
                    continue;
                }
                if (rid != 0)
                    metaRid = (long) listElement.getDirectSuccessorByMeta("отношение").getValue();
                if (c2.is(c) && rid == metaRid)
                    return (IConceptGenerator) listElement;
            }
        }
        return null;
    }

    /**
     * Returns the last matching relation in iteration order, not the first. The assert applies
     * only when assertions are enabled; without them, no match returns null.
     */
    IRelationInt getLastGeneratedRelForUnfolding(IConcept c, long metaRelId) throws StorageException {
        IRelationInt newRel = null;
        for (IRelationInt rel : ((IConceptInt) c).getIncomingRelationsFromSameInforesource()) {
            if (rel.getMetaRelation().is(metaRelId))
                newRel = rel;
        }
        assert newRel != null;
        return newRel;
    }

    /**
     * Наполнить лист дерева раскрытия данным понятием и всеми его потомками,
     * не превышая ограничения на количество раскрытых понятий
     *
     * @param c                      раскрываемое понятие
     * @param rid                    входящее отношение понятия
     * @param headc                  понятие, с инфоресурсом которого должен совпадать инфоресурс c
     * @param lookupTablePresent     если во время обработки попадается таблица с загашенным
     *                               агентом, надо его вызвать и показать результаты
     * @param unfoldedConceptsIds    идентификаторы уже раскрытых понятий
     */
    void addToUnfoldedWithAllSubconcepts(IConceptInt c, long rid, IConceptInt headc, boolean lookupTablePresent, MedHelper_StemStable.UiParamsMessageResultCreator rc, List<Long> unfoldedConceptsIds) throws StorageException, MasException {
        // ограничение на число раскрытых понятий
        if (getCurrentState().getDirectSuccessor("развернутые понятия").getDirectSuccessors().length > 1000)
            return;

        // Recursion stops at terminal concepts, at concepts from a different inforesource than
        // headc (the parent on recursive calls), and at ids already recorded, which guards against
        // cycles and shared subconcepts. The size check above runs before each visit, so with 1000
        // entries one more visit adds the 1001st and every later call returns.
        if (c.isNonterminal() && c.getInforesource().is(headc.getInforesource())
                && !unfoldedConceptsIds.contains(c.getId())) {
            // No duplicate check here; unfoldedConceptsIds prevents a second entry during this
            // walk, but an entry left from earlier can coexist with the new one.
            IConceptGenerator unfoldingHead = addToUnfolded(c, rid, false);
            unfoldedConceptsIds.add(c.getId());
            if (lookupTablePresent) {
                // An agent call is looked up by the concept's meta concept; when one is found, its
                // agent inforesource name and "параметры" become the recipient and lookup
                // parameters of a subnetwork message for this concept and relation.
                IConceptInt agentCall = getHashedLookupTableAgentCall(c.getGenerator().getMetaConcept());
                if (null != agentCall) {
                    IInforesourceInt agentIr = (IInforesourceInt) agentCall.getSingleLinkedSuccessorByPath("агент").getInforesource();
                    String agentName = FundUtils.getInforesourceFullName(agentIr);
                    IConcept lookupParams = agentCall.getDirectSuccessor("параметры");
                    L.info("Отправляю сообщение на отображение внешним агентом под понятием (при полном развороте) " + InforesourcePathes.getPathFromRoot(c, true));
                    ShowSubnetworkIntMessage ssm;
                    // An agent without "локальная структура данных" at its root is addressed by
                    // name; otherwise a fresh instance is created and linked from the unfolding
                    // entry under "Структура агента", so the entry points to that instance's
                    // structure.
                    if (agentIr.getRoot().getDirectSuccessor("локальная структура данных") == null) {
                        ssm = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentName).getInforesource(), mas)
                                .setData(c, rid).setLookupTableParameters(lookupParams);
                    } else {
                        AgentPtr agentInst = createAgentInstance(agentName);
                        unfoldingHead.generateLink("Структура агента", agentInst.getAgentInforesource());
                        ssm = new ShowSubnetworkIntMessage(rc.showSubnetworkResultMessage.create(agentInst).getInforesource(), mas)
                                .setData(c, rid).setLookupTableParameters(lookupParams);
                    }
                    ssm.setUIAbstractModel(loadUIAbstractModel());
                    // Увеличить счетчик обращений к агенту
                    IConceptInt currentState = getCurrentState();
                    // The per-state call counter starts at 1 when absent and is otherwise
                    // incremented; example: a stored 2 becomes 3.
                    if (currentState != null) {
                        IConceptInt callToAgent = currentState.getDirectSuccessorByMeta("количество выполняемых обращений к агенту");
                        if (callToAgent == null) {
                            ((IConceptGenerator) currentState).generateWithValue("количество выполняемых обращений к агенту", 1);
                        } else {
                            callToAgent.getEditor().setValue((long) callToAgent.getValue() + 1);
                        }
                    }
                }
            }


            // Depth-first over every outgoing relation, with c as the new headc and its relation
            // id as the child's rid.
            for (IRelationInt outRel : c.getOutcomingRelations()) {
                addToUnfoldedWithAllSubconcepts((IConceptInt) outRel.getEnd(), outRel.getId(), c, lookupTablePresent, rc, unfoldedConceptsIds);
            }

        }
    }

    /**
     * Удалить из дерева раскрытия понятие и всех его потомков, найденных среди раскрытий,
     * вместе с их редактированием и порождениями.
     *
     * @param c                 удаляемое понятие
     * @param rid               входящее отношение понятия
     * @param hashedUnfolds     массив раскрытий, для быстрого поиска
     */
    void removeFromUnfoldedWithAllSubconcepts(IConceptInt c, long rid, Map<ConceptsPair, IConceptInt> hashedUnfolds) throws StorageException {
        // Only pairs present in hashedUnfolds are processed and descended into, so the walk stops
        // below any concept that is not unfolded under that relation. The edit entry for (c, rid)
        // and every generation of c, under any meta relation, are deleted first. The pair leaves
        // the map before recursion, so a cycle back to c finds no entry and ends.
        ConceptsPair pair = new ConceptsPair(c.getId(), rid);
        IConceptInt unfolded;
        if ((unfolded = hashedUnfolds.get(pair)) != null) {
            IConceptGenerator edition;
            if ((edition = findInEditing(c, rid)) != null)
                ((IConceptInt) edition).delete();
            IConceptGenerator openedGeneration;
            while ((openedGeneration = findFirstInGeneration(c)) != null)
                ((IConceptInt) openedGeneration).delete();
            hashedUnfolds.remove(pair);
            unfolded.delete();

            for (IRelationInt outRel : c.getOutcomingRelations()) {
                removeFromUnfoldedWithAllSubconcepts((IConceptInt) outRel.getEnd(), outRel.getId(), hashedUnfolds);
            }
        }
    }


    /**
     * Replaces the stored "группа" value of an unfolding entry with the new number; a null head is
     * ignored.
     */
    void switchChildrenGroupInUnfolded(IConceptGenerator unfoldedHead, long groupNumber) throws StorageException {
        if (unfoldedHead != null) {
            IConceptInt oldGroupNumber = ((IConceptInt) unfoldedHead).getDirectSuccessorByMeta("группа");
            if (oldGroupNumber != null)
                oldGroupNumber.delete();
            unfoldedHead.generateWithValue("группа", groupNumber);
        }
    }

    /*
        Уборка состояния: очищаются списки редактирования, порождений и изменений типа,
        а из раскрытий удаляются лишние элементы
     */
    private void clearListsInState() throws StorageException {
        clearList("редактируемые понятия");

        IConceptInt unfConceptsList = getCurrentState().getDirectSuccessor("развернутые понятия");
        if (unfConceptsList != null) {
            // An unfolding survives only if its concept exists, is nonterminal, belongs to the
            // current concept's inforesource and is the first entry for that concept. Example:
            // entries (c,5) then (c,7); the second is deleted, so c stays unfolded under 5 only.
            for (IRelationInt relToUnfold : unfConceptsList.getOutcomingRelations()) {
                IConceptInt unfolding = (IConceptInt) relToUnfold.getEnd();
                IConcept unfoldedConcept = unfolding.getDirectSuccessorByMeta("Язык ИРУО");
                if (unfoldedConcept == null ||
                        unfoldedConcept.isTerminal() ||
                        !unfoldedConcept.getInforesource().is(getCurrentConcept().getInforesource()) ||
                        !findFirstInUnfolded(unfoldedConcept).is(unfolding))
                    relToUnfold.delete();
            }
        }

        clearList("порождения");
        clearList("изменения типа наборов отношений");
    }


    /**
     * Stored under the local root, not the current state, so entries stay across state switches.
     * Each call appends an "agen" entry with the concept, relation id and current date, without a
     * duplicate check.
     */
    IConceptGenerator addToAutoGenerated(IConcept c, long rid) throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        IConceptGenerator agen = (IConceptGenerator) ((IConceptInt) localRootGen).getDirectSuccessor("автопорожденные понятия");
        if (agen == null) {
            agen = localRootGen.generateCopy("автопорожденные понятия");
        }
        agen = agen.generateCopy("agen");
        agen.generateLink("инфоресурс", c);
        agen.generateWithValue("отношение", rid);
        agen.generateWithValue("дата", new Date());
        return agen;
    }

    /**
     * Follows the same rid-0 wildcard rule as findInList and deletes entries without a concept
     * while scanning.
     */
    IConceptInt findInAutoGenerated(IConcept c, long rid) throws StorageException {
        IConceptInt listHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("автопорожденные понятия");
        if (listHead != null) {
            long relId = 0;
            for (IConceptInt listElement : listHead.getDirectSuccessors()) {
                IConcept c2 = listElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c2 == null) {
                    listElement.delete();
                    continue;
                }
                if (rid != 0)
                    relId = (long) listElement.getDirectSuccessorByMeta("отношение").getValue();
                if (c2.is(c) && rid == relId)
                    return listElement;
            }
        }
        return null;
    }

    /**
     * Like clearList, but for the list under the local root; a list that was never created stays
     * absent.
     */
    void clearAutoGeneratedList() throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        IRelationInt relToList = ((IConceptInt) localRootGen).getOutcomingRelation("автопорожденные понятия");
        if (relToList != null) {
            relToList.delete();
            localRootGen.generateCopy("автопорожденные понятия");
        }
    }


    /**
     * The buffer node, named by a fixed string and commented "буфер", is created under the local
     * root on first use. A concept already present only has its relation moved and its info
     * updated. For a new concept, when there are ten or more elements, relations are removed from
     * the end of the list backwards, with their info, until fewer than ten remain. Example: with
     * ten elements, the last is removed, leaving nine, and the new one makes ten again.
     */
    IConceptInt putToBuffer(final IConceptInt concept, String specifier, String restrictorRef, String restrictorNew, String restrictorClone) throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        IConceptGenerator buffer = ((IConceptGenerator) ((IConceptInt) localRootGen).getDirectSuccessor("\uD83D\uDCCB"));
        if (buffer == null) {
            buffer = localRootGen.generateCopy("\uD83D\uDCCB");
            ((IConceptInt) buffer).getEditor().setComment("буфер");
        }
        for (IRelationInt relToBufferElement : ((IConceptInt) buffer).getOutcomingRelations()) {
            IConcept bufferElement = relToBufferElement.getEnd();
            if (bufferElement.is(concept)) {
                // Найдено - переместить отношение к понятию в буфере и сохранить информацию о понятии
                ((IConceptInt) buffer).getEditor().sinkOutcomingRelation(relToBufferElement, true);
                saveBufferConceptInfo(concept, specifier, restrictorRef, restrictorNew, restrictorClone);
                return concept;
            }
        }

        IRelationInt[] bufferElements = ((IConceptInt) buffer).getOutcomingRelations();
        if (bufferElements.length >= 10) {
            for (int i = bufferElements.length - 1; i >= 0; i--) {
                removeFromBufferConceptInfo(bufferElements[i].getEnd());
                bufferElements[i].delete();
                if (((IConceptInt) buffer).getOutcomingRelations().length < 10)
                    break;
            }
        }

        IRelation relToBufferElement = buffer.generateLink("инфоресурс", concept);
        ((IConceptInt) buffer).getEditor().sinkOutcomingRelation(relToBufferElement, true);
        saveBufferConceptInfo(concept, specifier, restrictorRef, restrictorNew, restrictorClone);

        return concept;
    }


    /**
     * With a non-null specifier, an existing info entry for the concept gets its four values
     * updated or added. Each restrictor flag is true only when its string equals "on", so null or
     * any other text gives false. With a null specifier, a new "buf" entry holding only the
     * concept link is appended even if one already exists.
     */
    void saveBufferConceptInfo(IConceptInt concept, String specifier, String restrictorRef, String restrictorNew, String restrictorClone) throws StorageException {
        final IConceptGenerator localRootGen = local.generateFromRoot();
        IConceptGenerator bufferInfo = (IConceptGenerator) ((IConceptInt) localRootGen).getDirectSuccessor("информация о понятиях из буфера");
        if (bufferInfo == null) {
            bufferInfo = localRootGen.generateCopy("информация о понятиях из буфера");
        }

        // Если такое понятие уже было в списке
        if (specifier != null) {
            IConcept bufferInfoElement = getBufferConceptInfo(concept);
            if (bufferInfoElement != null) {
                IConceptInt relationSpecifier = ((IConceptInt) bufferInfoElement).getDirectSuccessorByMeta("спецификатор");
                if (relationSpecifier != null) {
                    relationSpecifier.getEditor().setValue(specifier);
                } else {
                    ((IConceptGenerator) bufferInfoElement).generateWithValue("спецификатор", specifier);
                }
                IConceptInt relationRestrictorRef = ((IConceptInt) bufferInfoElement).getDirectSuccessorByMeta("ограничитель ссылка");
                if (relationRestrictorRef != null) {
                    relationRestrictorRef.getEditor().setValue("on".equals(restrictorRef));
                } else {
                    ((IConceptGenerator) bufferInfoElement).generateWithValue("ограничитель ссылка", "on".equals(restrictorRef));
                }
                IConceptInt relationRestrictorNew = ((IConceptInt) bufferInfoElement).getDirectSuccessorByMeta("ограничитель новый");
                if (relationRestrictorNew != null) {
                    relationRestrictorNew.getEditor().setValue("on".equals(restrictorNew));
                } else {
                    ((IConceptGenerator) bufferInfoElement).generateWithValue("ограничитель новый", "on".equals(restrictorNew));
                }
                IConceptInt relationRestrictorClone = ((IConceptInt) bufferInfoElement).getDirectSuccessorByMeta("ограничитель клон");
                if (relationRestrictorClone != null) {
                    relationRestrictorClone.getEditor().setValue("on".equals(restrictorClone));
                } else {
                    ((IConceptGenerator) bufferInfoElement).generateWithValue("ограничитель клон", "on".equals(restrictorClone));
                }
                return;
            }
        }

        IConceptGenerator newBufferInfoElement = bufferInfo.generateCopy("buf");
        newBufferInfoElement.generateLink("инфоресурс", concept);
        if (specifier != null) {
            newBufferInfoElement.generateWithValue("спецификатор", specifier);
            newBufferInfoElement.generateWithValue("ограничитель ссылка", "on".equals(restrictorRef));
            newBufferInfoElement.generateWithValue("ограничитель новый", "on".equals(restrictorNew));
            newBufferInfoElement.generateWithValue("ограничитель клон", "on".equals(restrictorClone));
        }
    }


    /**
     * Returns the buffer element that is the given concept, or null when the buffer is absent or
     * lacks it.
     */
    IConceptInt getFromBuffer(IConcept concept) throws StorageException {
        IConceptInt buffer = ((IInforesourceInt) local).getRoot().getDirectSuccessor("\uD83D\uDCCB");
        if (buffer != null) {
            for (IConceptInt bufferElement : buffer.getDirectSuccessors()) {
                if (bufferElement.is(concept))
                    return bufferElement;
            }
        }
        return null;
    }

    /**
     * Returns the first info entry for the concept. Entries without a "Язык ИРУО" successor are
     * deleted on the way, so a lookup also prunes broken entries.
     */
    IConceptInt getBufferConceptInfo(IConcept concept) throws StorageException {
        IConceptInt bufferInfo = ((IInforesourceInt) local).getRoot().getDirectSuccessor("информация о понятиях из буфера");
        if (bufferInfo != null) {
            for (IConceptInt bufferInfoElement : bufferInfo.getDirectSuccessors()) {
                IConcept c = bufferInfoElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c == null) {
                    bufferInfoElement.delete();
                } else {
                    if (c.is(concept))
                        return bufferInfoElement;
                }
            }
        }
        return null;
    }

    /**
     * Deletes the relation to the first info entry for the concept and stops; entries without a
     * concept met earlier in the scan are deleted too.
     */
    void removeFromBufferConceptInfo(IConcept concept) throws StorageException {
        IConceptInt bufferInfo = ((IInforesourceInt) local).getRoot().getDirectSuccessor("информация о понятиях из буфера");
        if (bufferInfo != null) {
            for (IRelationInt relToBufferInfoElement : bufferInfo.getOutcomingRelations()) {
                IConceptInt bufferInfoElement = (IConceptInt) relToBufferInfoElement.getEnd();
                IConcept c = bufferInfoElement.getDirectSuccessorByMeta("Язык ИРУО");
                if (c == null) {
                    bufferInfoElement.delete();
                } else {
                    if (c.is(concept)) {
                        relToBufferInfoElement.delete();
                        return;
                    }
                }
            }
        }
    }


}

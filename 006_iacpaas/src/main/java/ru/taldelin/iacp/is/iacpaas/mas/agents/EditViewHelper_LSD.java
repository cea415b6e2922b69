/*
 * Keeps an editor's navigation state inside the agent's local inforesource `local`. That state is
 * a history of states, each holding the current concept, current meta-concept, optional link data
 * and the last processed concept, plus root-level nodes for the work mode, lookup tables, access
 * table, search results, language and the autogeneration switch. prePrepareForNavigation is the
 * entry point. On a first call, or when an "ir" parameter arrives, it deletes and rebuilds these
 * nodes, picks the processed inforesource and its mode, and then copies the results into fields
 * that later methods read. Per-state writers go through getCurrentState, so a state must exist
 * (newState) before they run.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.EVC;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Abstract layer that stores editor navigation data in the local inforesource; the field cache
 * filled by prePrepareForNavigation is shared with the methods here that read fields instead of
 * storage.
 */
@SuppressWarnings("Duplicates")
abstract class EditViewHelper_LSD extends EditViewHelper_Stem
{
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_LSD.class);

    /**
     * Ids of the concepts listed under "развернутые понятия" in a state. hashUnfoldedConcepts
     * clears this list rather than creating it, so it has to be non-null before that call.
     */
    List<Long> unfoldedConceptsIds;
    /**
     * Maps a (concept id, relation value) pair to its unfolding entry node. It is replaced with a
     * fresh map on every hashUnfoldedConcepts call.
     */
    Map<ConceptsPair, IConceptInt> hashedUnfolds;

    EditViewHelper_LSD(IRunningService a_runningService, IInforesource agentInforesource)
    {
        super(a_runningService, agentInforesource);
    }

    /**
     * Returns the processed inforesource root only when the initialising branch runs, and null
     * otherwise. In both cases it ends by refreshing the cached fields. callFromJS only decides
     * whether the "меню" node is rebuilt.
     */
    IConcept prePrepareForNavigation(UiParamsMessage a_msg, boolean callFromJS) throws StorageException, MasException
    {
        IConceptInt processedIrRoot = null;

        // Any "ir" parameter, even an empty one, forces reinitialisation.
        // receiveProcessedInforesourceRoot then decides whether the value is actually used.
        if (getCurrentState() == null || a_msg.getParam("ir", null) != null) // первый вызов
        {
            // The old history is removed so that the state created next is the only one, and
            // therefore the last one that getCurrentState picks.
            final IConceptInt history = ((IInforesourceInt) local).getRoot().getDirectSuccessor("история");
            if (history != null)
                history.delete();

            // This must run before setCurrentConceptInfo, saveLastConceptAndRel and
            // setCurrentMetaConcept, because all three write into getCurrentState(), which returns
            // null while "история" has no states.
            newState();
            if (!callFromJS)
            {
                // For non-JS calls the menu is rebuilt in its initial form, a "меню" node with a
                // single "выкл" child.
                final IConceptInt menu = ((IInforesourceInt) local).getRoot().getDirectSuccessor("меню");
                if (menu != null)
                    menu.delete();

                local.generateFromRoot().generateCopy("меню").generateCopy("выкл");
            }

            // The chosen root is stored as a link under "обрабатываемый инфоресурс", which
            // getProcessedInforesource follows when its field is empty.
            processedIrRoot = receiveProcessedInforesourceRoot(a_msg);
            setProcessedInforesource(processedIrRoot);

            // The root has no incoming relation, so 0 is stored as the relation id, both for the
            // current concept and for the last processed concept.
            setCurrentConceptInfo(processedIrRoot, 0);
            saveLastConceptAndRel(processedIrRoot, 0, true);

            // Navigation starts at the root of the processed inforesource's meta-inforesource,
            // which matches the root concept chosen above.
            setCurrentMetaConcept(((IInforesourceInt) processedIrRoot.getInforesource().getMetaInforesource()).getRoot());

            // The lookup tables are rebuilt from scratch. Each table found among the solver's
            // read-only owns is checked for completeness with the lookup traverser before it is
            // linked.
            final IConceptInt lookupTables = ((IInforesourceInt) local).getRoot().getDirectSuccessor("таблицы соответствий");
            if (lookupTables != null)
                lookupTables.delete();

            IConcept[] processedLookupTablesRoot = receiveProcessedLookupTablesRoot();
            for (IConcept processedLookupTableRoot : processedLookupTablesRoot)
            {
                ((IInforesourceInt) processedLookupTableRoot.getInforesource()).checkCompleteness(getLookupTableTraverser());
                addProcessedLookupTable(processedLookupTableRoot);
            }
            // Only the first matching access table is used; see receiveProcessedAccessTableRoot.
            IConcept accessTableRoot = receiveProcessedAccessTableRoot();
            if (accessTableRoot != null)
            {
                ((IInforesourceInt) accessTableRoot.getInforesource()).checkCompleteness(getAccessTableTraverser());
                addAccessTable(accessTableRoot);
            }

            // The translations cache is reset to an empty node on each reinitialisation.
            IConceptInt translationsCacheC =((IInforesourceInt) local).getRoot().getDirectSuccessor("translations cache");
            if (translationsCacheC !=null)
                translationsCacheC.delete();
            local.generateFromRoot().generateCopy("translations cache");
        }

        // Each value is cached in a field here. Later methods such as hasAgentCallForGenerating
        // and isLinkedConceptAndRel-style checks read these fields, not storage, so a mode or
        // table change only becomes visible to them after the next call to this method.
        processedInforesource = getProcessedInforesource();
        currentState = getCurrentState();
        currentConcept = getCurrentConcept();
        isEnforceEditMode = isEnforceEditMode();
        isEditMode = isEditMode();
        isReadOnlyMode = isReadOnlyMode();
        hasLookupTables = hasLookupTables();
        hasAccessTable = hasAccessTable();
        isAutoGenerationEnabled = isAutoGenerationEnabled();
        
        return processedIrRoot;
    }

    /**
     * True when "таблицы соответствий" exists and has at least one linked table, which is the same
     * condition under which getLookupTableMapping does not throw.
     */
    boolean hasLookupTables() throws StorageException
    {
        IConceptInt lookupTablesRootHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("таблицы соответствий");
        return null != lookupTablesRootHead && lookupTablesRootHead.getDirectSuccessors().length > 0;
    }

    /**
     * Requires exactly one child. Two linked access tables therefore count as none.
     */
    boolean hasAccessTable() throws StorageException
    {
        IConceptInt accessTableRootHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("таблица прав доступа");
        return null != accessTableRootHead && accessTableRootHead.getDirectSuccessors().length == 1;
    }

    IInforesourceInt getCurrentInforesource() throws StorageException
    {
        return getProcessedInforesource();
    }

    /**
     * Picks the first element of the first non-empty source, in this order: the "ir" parameter,
     * service outputs, service inputs, solver owns, solver read-only owns. For example, a service
     * with no outputs and one input gets input[0] in "просмотр" mode. If every source is empty, a
     * MasException is thrown.
     */
    private IConceptInt receiveProcessedInforesourceRoot(UiParamsMessage a_msg) throws StorageException, MasException
    {
        final String inforesourceName = a_msg.getParam("ir", null);
        final IInforesourceInt processedInforesource;
        // The "ir" value is used only when it is non-blank and the running user's name equals "1".
        // In every other case the service's own resources are searched.
        if (inforesourceName != null && !"".equals(inforesourceName.trim()) && "1".equals(((IRunningServiceInt) runningService).getUser().getName()))
        {
            final StorageFacet sf = IacpaasToolboxImpl.get().storage();
            // A complex path is resolved through the fund. Anything else must parse as a long
            // code; for example "12x" raises a MasException.
            if (Pathes.isComplex(inforesourceName))
            {
                processedInforesource = IacpaasToolboxImpl.get().fund().getInforesource(inforesourceName);
            }
            else
            {
                try
                {
                    final long inforesourceCode = Long.parseLong(inforesourceName);
                    processedInforesource = sf.getInforesource(sf.switchCode(inforesourceCode));
                }
                catch (NumberFormatException e)
                {
                    throw new MasException("Некорректно задан код обрабатываемого информационного ресурса (код должен представлять собой целое число)");
                }
            }
            // A resource given through "ir" is opened in "принудительный редактор" mode, unless it
            // is the initial inforesource, which is always opened in "просмотр".
            if (!processedInforesource.is(sf.getInitialInforesource()))
                setProcessingMode("принудительный редактор");
            else
                setProcessingMode("просмотр");
        }
        else
        {
            IInforesource[] outputs;
            if ((outputs = runningService.getService().getOutputs()).length > 0)
            {
                // An output is editable ("редактор"), except when it is the initial inforesource.
                processedInforesource = (IInforesourceInt) outputs[0];
                final boolean processedInforesourceIsIruo = processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource());
                if (!processedInforesourceIsIruo)
                    setProcessingMode("редактор");
                else
                    setProcessingMode("просмотр");
            } else
            {
                IInforesource[] inputs;
                if ((inputs = runningService.getService().getInputs()).length > 0)
                {
                    // Inputs are always view-only.
                    processedInforesource = (IInforesourceInt) inputs[0];
                    setProcessingMode("просмотр");
                } else
                {
                    IInforesource[] owns;
                    if ((owns = runningService.getService().getSolver().getOwns()).length > 0)
                    {
                        // Owned resources follow the same rule as outputs.
                        processedInforesource = (IInforesourceInt) owns[0];
                        final boolean processedInforesourceIsIruo = processedInforesource.is(IacpaasToolboxImpl.get().storage().getInitialInforesource());
                        if (!processedInforesourceIsIruo)
                            setProcessingMode("редактор");
                        else
                            setProcessingMode("просмотр");
                    } else
                    {
                        IInforesource[] readOnlyOwns;
                        if ((readOnlyOwns = runningService.getService().getSolver().getReadOnlyOwns()).length > 0)
                        {
                            // Read-only owns are view-only.
                            processedInforesource = (IInforesourceInt) readOnlyOwns[0];
                            setProcessingMode("просмотр");
                        } else
                        {
                            throw new MasException("Не задан обрабатываемый (входной или выходной) информационный ресурс");
                        }
                    }
                }
            }
        }

        return processedInforesource.getRoot();
    }

    /**
     * Collects the roots of every read-only own whose meta-inforesource is the lookup-table
     * structure, keeping their order. If there are none, the result is an empty array and no
     * tables get linked.
     */
    private IConcept[] receiveProcessedLookupTablesRoot() throws StorageException
    {
        final IInforesource lookupTableStructure = IacpaasToolboxImpl.get().storage().getInforesource(Names.LOOKUP_TABLE_STRUCTURE_FULL_NAME);
        final List<IConcept> processedLookupTablesRootList = new ArrayList<>();
        for (final IInforesource ir : runningService.getService().getSolver().getReadOnlyOwns())
            if (ir.getMetaInforesource().is(lookupTableStructure))
                processedLookupTablesRootList.add(((IInforesourceInt) ir).getRoot());

        return processedLookupTablesRootList.toArray(new IConcept[processedLookupTablesRootList.size()]);
    }

    /**
     * Returns the first read-only own whose meta is the access-right table structure, or null if
     * there is none.
     */
    private IConceptInt receiveProcessedAccessTableRoot() throws StorageException
    {
        final IInforesource accessTableStructure = IacpaasToolboxImpl.get().storage().getInforesource(EVC.ACCESS_RIGHT_TABLE_STRUCTURE_FULL_NAME);
        for (final IInforesource ir : runningService.getService().getSolver().getReadOnlyOwns())
            if (ir.getMetaInforesource().is(accessTableStructure))
                return ((IInforesourceInt) ir).getRoot();

        return null;
    }

    /**
     * With no relation, the answer is whether the current inforesource is described directly by
     * the initial inforesource. With a relation, it is true only when the relation ends at the
     * list-element or alternative-variant concept.
     */
    boolean isMetaEditing(IRelation a_metaRelation) throws StorageException
    {
        if (a_metaRelation == null)
            return IacpaasToolboxImpl.get().storage().getInitialInforesource().is(getCurrentInforesource().getMetaInforesource());
        else
        {
            final IConcept metaConceptEnd = a_metaRelation.getEnd();
            return metaConceptEnd.is(listElementConceptId) || metaConceptEnd.is(altVariantConceptId);
        }
    }

    /**
     * Reads the currentState field, so the result reflects the state cached by the last
     * prePrepareForNavigation call.
     */
    IConcept getCurrentMetaConcept() throws StorageException
    {
        return currentState.getSingleLinkedSuccessorByPath("текущее метапонятие");
    }

    /**
     * Replaces the single "текущее метапонятие" link. The old node is deleted first, so at most
     * one exists.
     */
    private void setCurrentMetaConcept(IConcept a_concept) throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConcept prevConcept = currentState.getSingleLinkedSuccessorByPath("текущее метапонятие");
        if (prevConcept != null)
            currentState.getDirectSuccessor("текущее метапонятие").delete();

        currentState.getGenerator().generateULink("текущее метапонятие", a_concept);
    }

    /**
     * Follows "текущее понятие" to its successor whose meta is "Язык ИРУО", which is the link
     * written by setCurrentConceptInfo.
     */
    IConceptInt getCurrentConcept() throws StorageException
    {
        return getCurrentState().getDirectSuccessor("текущее понятие").getDirectSuccessorByMeta("Язык ИРУО");
    }

    /**
     * Returns null when no relation node exists; otherwise it returns the stored Long value (0 for
     * the root).
     */
    Long getInRelationToCurrentConcept() throws StorageException
    {
        final IConcept inRelationToCurrentConcept = getCurrentState().getSuccessorByMeta(Pathes.join("текущее понятие", "отношение"));
        if (inRelationToCurrentConcept == null)
            return null;
        else
            return (Long) inRelationToCurrentConcept.getValue();
    }

    /**
     * When the info node already exists, it is updated in place: the first outgoing "Язык ИРУО"
     * relation is deleted and relinked, and "отношение" is overwritten or created. Otherwise a new
     * node is built with both children.
     */
    private void setCurrentConceptInfo(IConcept a_concept, long a_relation) throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        IConceptGenerator currentConceptInfo = (IConceptGenerator) currentState.getDirectSuccessor("текущее понятие");
        if (currentConceptInfo != null)
        {
            final IRelationInt relToConcept = ((IConceptInt) currentConceptInfo).getOutcomingRelationsByMeta("Язык ИРУО")[0];
            if (relToConcept != null)
                relToConcept.delete();

            currentConceptInfo.generateLink("Язык ИРУО", a_concept);

            final IConceptInt inRelation = currentState.getSuccessorByMeta(Pathes.join("текущее понятие", "отношение"));
            if (inRelation != null)
                inRelation.getEditor().setValue(a_relation);
            else
                currentConceptInfo.generateWithValue("отношение", a_relation);
        } else
        {
            currentConceptInfo = ((IConceptGenerator) currentState).generateCopy("текущее понятие");
            currentConceptInfo.generateLink("Язык ИРУО", a_concept);
            currentConceptInfo.generateWithValue("отношение", a_relation);
        }
    }

    /**
     * The cached field wins. Otherwise the last child of "история" is the current state, and null
     * is returned when there is no history or it is empty.
     */
    IConceptInt getCurrentState() throws StorageException
    {
        if (currentState != null)
            return currentState;
        else
        {
            final IConceptInt history = ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("история");
            if (history == null)
                return null;
            final IConceptInt[] states = history.getDirectSuccessors();
            if (states.length != 0)
                return states[states.length - 1];
            else
                return null;
        }
    }

    // новое состояние истории с заданными текущим понятием и метапонятием
    void switchToNewState(final IConcept a_currentConcept, final long a_fromRelation, final IConcept a_currentMetaConcept, final IConcept a_linkState_previousSelectedConcept, final IConcept a_linkState_previousMetaConcept, final IConcept a_linkState_currentMetaConcept, final Long a_linkState_inRelationId, final String a_mode) throws StorageException
    {
        // The new state becomes the last child of "история" and so becomes the target of the two
        // writes that follow, as long as the currentState field is null.
        newState();

        setCurrentConceptInfo(a_currentConcept, a_fromRelation);
        setCurrentMetaConcept(a_currentMetaConcept);
    }

    /**
     * Short form for plain navigation, with no link data.
     */
    void switchToNewState(final IConcept a_newCurrentConcept, final long a_trgInRelationId, final IConcept a_newCurrentMetaConcept) throws StorageException
    {
        switchToNewState(a_newCurrentConcept, a_trgInRelationId, a_newCurrentMetaConcept, null, null, null, null, null);
    }

    /**
     * Appends a fresh "состояние" under "история", creating the history node on first use. States
     * are kept in creation order.
     */
    private IConcept newState() throws StorageException
    {
        IConceptGenerator history = (IConceptGenerator) ((IConceptInt) local.generateFromRoot()).getDirectSuccessor("история");
        if (history == null)
            history = local.generateFromRoot().generateCopy("история");

        return history.generateCopy("состояние");
    }

    /**
     * All states, oldest first; the last one is the current one.
     */
    IConceptInt[] getHistory() throws StorageException
    {
        return ((IInforesourceInt) local).getRoot().getDirectSuccessor("история").getDirectSuccessors();
    }

    /**
     * Replaces the single "обрабатываемый инфоресурс" link with one to the given root.
     */
    private void setProcessedInforesource(IConcept a_inforesourceRoot) throws StorageException
    {
        final IConceptInt editedInforesourceHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("обрабатываемый инфоресурс");
        if (editedInforesourceHead != null)
            editedInforesourceHead.delete();

        local.generateFromRoot().generateULink("обрабатываемый инфоресурс", a_inforesourceRoot);
    }

    /**
     * Uses the cached field if it is set; otherwise it follows the stored link and returns the
     * inforesource that owns the linked root.
     */
    IInforesourceInt getProcessedInforesource() throws StorageException
    {
        if (processedInforesource != null)
            return processedInforesource;
        else
        {
            return (IInforesourceInt) ((IInforesourceInt) local).getSingleLinkedSuccessorByPath("обрабатываемый инфоресурс").getInforesource();
        }
    }

    /**
     * Creates the head on first use. Every call adds another link, so calling it twice with the
     * same table lists that table twice.
     */
    private void addProcessedLookupTable(IConcept lookupTableRoot) throws StorageException
    {
        IConcept lookupTablesHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("таблицы соответствий");
        if (lookupTablesHead == null)
            lookupTablesHead = local.generateFromRoot().generateCopy("таблицы соответствий");

        ((IConceptInt) lookupTablesHead).getGenerator().generateLink("Структура таблицы соответствий", lookupTableRoot);
    }

    /**
     * Same lazy head creation as for lookup tables, but under "таблица прав доступа".
     * hasAccessTable only accepts exactly one link.
     */
    private void addAccessTable(IConcept accessTableRoot) throws StorageException
    {
        IConcept lsdAccessTableHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("таблица прав доступа");
        if (lsdAccessTableHead == null)
            lsdAccessTableHead = local.generateFromRoot().generateCopy("таблица прав доступа");

        ((IConceptInt) lsdAccessTableHead).getGenerator().generateLink("Структура прав доступа к фрагментам инфоресурса", accessTableRoot);
    }

    IConceptInt getLookupTableAgentCall(IConcept a_metaConcept) throws StorageException, MasException
    {
        return getLookupTableMapping(a_metaConcept, "обращение к агенту");
    }

    IConceptInt getLookupTableGrammar(IConcept a_metaConcept) throws StorageException, MasException
    {
        return getLookupTableMapping(a_metaConcept, "грамматика");
    }

    boolean isStopFurtherModifications(IConcept a_metaConcept) throws StorageException, MasException
    {
        // True when the matching mapping carries a "только просмотр подсети" child.
        return getLookupTableMapping(a_metaConcept, "только просмотр подсети") != null;
    }

    boolean isStopShowContent(IConcept a_metaConcept) throws StorageException, MasException
    {
        // True when the matching mapping carries a "не отображать подсеть" child.
        return getLookupTableMapping(a_metaConcept, "не отображать подсеть") != null;
    }

    /**
     * Throws when there are no tables. It scans the tables in order and returns trg from the first
     * "соответствие" whose "вершина" is the meta-concept. For example, if table 1 maps the vertex
     * without a "грамматика" child and table 2 maps it with one, the result is null, because the
     * scan stops at the first match.
     */
    private IConceptInt getLookupTableMapping(IConcept a_metaConcept, String trg) throws StorageException, MasException
    {
        final IConceptInt lookupTablesRoot = ((IInforesourceInt) local).getRoot().getDirectSuccessor("таблицы соответствий");
        if (null == lookupTablesRoot)
            throw new MasException("Не задано ни одной таблицы соответствий");

        final IConceptInt[] lookupTables = lookupTablesRoot.getDirectSuccessors();
        if (lookupTables.length == 0)
            throw new MasException("Не задано ни одной таблицы соответствий");

        for (IConceptInt lookupTableRoot : lookupTables)
        {
            for (IConceptInt mapping : lookupTableRoot.getDirectSuccessorsByMeta("соответствие"))
            {
                if (mapping.getSingleLinkedSuccessorByPath("вершина").is(a_metaConcept))
                {
                    return mapping.getDirectSuccessor(trg);
                }
            }
        }

        return null;
    }

    /**
     * An agent call applies to creation only if its "типы операций" node has a "создание" child. A
     * missing node means no operation types.
     */
    boolean callAgentForGenerating(IConceptInt a_agentCall) throws StorageException
    {
        final IConceptInt callAgentFor = a_agentCall.getDirectSuccessor("типы операций");
        if (callAgentFor == null)
            return false;

        return callAgentFor.getDirectSuccessor("создание") != null;
    }

    /**
     * Same check for the "отображение" operation.
     */
    boolean callAgentForShowing(IConceptInt a_agentCall) throws StorageException
    {
        final IConceptInt callAgentFor = a_agentCall.getDirectSuccessor("типы операций");
        if (callAgentFor == null)
            return false;

        return callAgentFor.getDirectSuccessor("отображение") != null;
    }

    /**
     * Same check for the "модификация" operation.
     */
    boolean callAgentForProcessing(IConceptInt a_agentCall) throws StorageException
    {
        final IConceptInt callAgentFor = a_agentCall.getDirectSuccessor("типы операций");
        if (callAgentFor == null)
            return false;

        return callAgentFor.getDirectSuccessor("модификация") != null;
    }

    /**
     * Same check for the "удаление" operation.
     */
    boolean callAgentForDeleting(IConceptInt a_agentCall) throws StorageException
    {
        final IConceptInt callAgentFor = a_agentCall.getDirectSuccessor("типы операций");
        if (callAgentFor == null)
            return false;

        return callAgentFor.getDirectSuccessor("удаление") != null;
    }

    /**
     * Checks the cached hasLookupTables flag first, because getLookupTableMapping throws when no
     * tables exist.
     */
    boolean hasAgentCallForGenerating(IConcept a_metaConcept) throws StorageException, MasException
    {
        if (hasLookupTables)
        {
            final IConceptInt agentCall = getHashedLookupTableAgentCall(a_metaConcept);
            return agentCall != null && callAgentForGenerating(agentCall);
        }
        else
            return false;
    }

    /**
     * Always recreates "режим работы". Only the three listed values add a child; any other value
     * leaves the node empty.
     */
    void setProcessingMode(String a_mode) throws StorageException
    {
        final IConceptInt editMode = ((IInforesourceInt) local).getRoot().getDirectSuccessor("режим работы");
        if (editMode != null)
            editMode.delete();
        final IConceptGenerator startupMode = local.generateFromRoot().generateCopy("режим работы");
        if (ParamChecker.equalsToSome(a_mode, new String[]{"редактор", "просмотр", "принудительный редактор"}))
            startupMode.generateCopy(a_mode);
    }

    /**
     * Compares the value of the first child of "режим работы", which setProcessingMode creates,
     * against "просмотр".
     */
    boolean isReadOnlyMode() throws StorageException
    {
        return "просмотр".equals(((IInforesourceInt) local).getRoot().getDirectSuccessor("режим работы").getDirectSuccessors()[0].getValue());
    }

    /**
     * Same check against "принудительный редактор".
     */
    boolean isEnforceEditMode() throws StorageException
    {
        return "принудительный редактор".equals(((IInforesourceInt) local).getRoot().getDirectSuccessor("режим работы").getDirectSuccessors()[0].getValue());
    }

    /**
     * Same check against "редактор".
     */
    boolean isEditMode() throws StorageException
    {

        return "редактор".equals(((IInforesourceInt) local).getRoot().getDirectSuccessor("режим работы").getDirectSuccessors()[0].getValue());
    }

    /**
     * Autogeneration is off while a "disable autogenerate" node exists at the root. Calling this
     * twice still leaves a single node.
     */
    void disableAutoGeneration() throws StorageException
    {
        final IConceptInt disableAutoGeneration = ((IInforesourceInt) local).getRoot().getDirectSuccessor("disable autogenerate");
        if (null == disableAutoGeneration)
            local.generateFromRoot().generateCopy("disable autogenerate");
    }

    /**
     * Removing the marker turns autogeneration back on; the call does nothing if it is already on.
     */
    void enableAutoGeneration() throws StorageException
    {
        final IConceptInt disableAutoGeneration = ((IInforesourceInt) local).getRoot().getDirectSuccessor("disable autogenerate");
        if (null != disableAutoGeneration)
            disableAutoGeneration.delete();
    }

    boolean isAutoGenerationEnabled() throws StorageException
    {
        return null == ((IInforesourceInt) local).getRoot().getDirectSuccessor("disable autogenerate");
    }

    /**
     * Keeps the state with the given id and deletes every later state, so that state becomes the
     * last one. If no state matches, nothing changes.
     */
    void backToState(long a_stateId) throws StorageException
    {
        final IConceptInt[] states = ((IInforesourceInt) local).getRoot().getDirectSuccessor("история").getDirectSuccessors();
        for (int i = 0; i < states.length; i++)
            if (states[i].is(a_stateId))
            {
                for (int j = i + 1; j < states.length; j++)
                    states[j].delete();
                break;
            }
    }

    /**
     * Pops the newest state. An empty history is left as it is.
     */
    void dropCurrentState() throws StorageException
    {
        final IConceptInt[] states = ((IInforesourceInt) local).getRoot().getDirectSuccessor("история").getDirectSuccessors();
        if (states.length != 0)
            states[states.length - 1].delete();
    }

    /**
     * A null relation id is stored as 0. The "ссылка" node is reused if it exists. Each non-null
     * concept gets a single-link child, and "режим" receives the mode as its child.
     */
    void setLinkInfo(IConcept a_linkState_previousSelectedConcept, IConcept a_linkState_previousMetaConcept, IConcept a_linkState_currentMetaConcept, Long a_linkState_inRelationId, String a_mode) throws StorageException
    {
        long a_linkState_inRelationIdL = 0;
        if (a_linkState_inRelationId != null)
            a_linkState_inRelationIdL = a_linkState_inRelationId;

        final IConceptInt currentState = getCurrentState();

        IConceptGenerator link = (IConceptGenerator) currentState.getDirectSuccessor("ссылка");
        if (link == null)
            link = currentState.getGenerator().generateCopy("ссылка");

        if (a_linkState_previousSelectedConcept != null)
            link.generateULink("понятие-предок", a_linkState_previousSelectedConcept);
        if (a_linkState_previousMetaConcept != null)
            link.generateULink("метапонятие-предок", a_linkState_previousMetaConcept);
        if (a_linkState_currentMetaConcept != null)
            link.generateULink("метапонятие", a_linkState_currentMetaConcept);
        link.generateWithValue("метаотношение", a_linkState_inRelationIdL);
        link.generateCopy("режим").generateCopy(a_mode);
    }

    /**
     * These three read the links written by setLinkInfo on the current state.
     */
    IConceptInt getParentConceptForLink() throws StorageException
    {
        return getCurrentState().getDirectSuccessor("ссылка").getSingleLinkedSuccessorByPath("понятие-предок");
    }

    IConceptInt getParentMetaconceptForLink() throws StorageException
    {
        return getCurrentState().getDirectSuccessor("ссылка").getSingleLinkedSuccessorByPath("метапонятие-предок");
    }

    IConceptInt getChildMetaConceptForLink() throws StorageException
    {
        return getCurrentState().getDirectSuccessor("ссылка").getSingleLinkedSuccessorByPath("метапонятие");
    }

    /**
     * Searches the incoming relations of the stored child meta-concept for the saved relation id,
     * and returns null when none matches.
     */
    IRelationInt getMetaRelationForLink() throws StorageException
    {
        final long relId = getMetaRelationIdForLink();

        for (IRelationInt rel : getChildMetaConceptForLink().getIncomingRelations())
        {
            if (rel.is(relId))
                return rel;
        }
        return null;
    }

    long getMetaRelationIdForLink() throws StorageException
    {
        // Unboxes the "метаотношение" value; setLinkInfo stores 0 when no relation was given.
        return (Long) getCurrentState().getSuccessorByMeta("ссылка/метаотношение").getValue();
    }

    /**
     * Link mode means the current state has a "ссылка" node.
     */
    boolean isLinkMode() throws StorageException
    {
        return getCurrentState().getDirectSuccessor("ссылка") != null;
    }

    /**
     * Rewrites the state's "обрабатываемое понятие" and, in link mode, clears the root-level
     * "последнее выбранное понятие". If a search node exists, cleanSearchPosition removes its
     * "curr" and "amnt". Otherwise the head is marked "с поиском" when "amnt" is above 1; for
     * example, amnt 3 marks it and amnt 1 does not.
     */
    void saveLastConceptAndRel(IConcept a_concept, long a_relation, boolean cleanSearchPosition) throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
            lastConceptHead.delete();
        IConceptGenerator lastConceptHeadGen = ((IConceptGenerator) currentState).generateCopy("обрабатываемое понятие");
        lastConceptHeadGen.generateLink("Язык ИРУО", a_concept);
        lastConceptHeadGen.generateWithValue("отношение", a_relation);

        if (currentState.getDirectSuccessor("ссылка") != null)
        {
            removeLastLinkedConceptAndRel();
        }

        IConceptInt srch = ((IInforesourceInt) local).getRoot().getDirectSuccessor("search");
        if (srch != null)
        {
            IConceptInt tempC;

            if (cleanSearchPosition)
            {
                if ((tempC = srch.getDirectSuccessorByMeta("curr")) != null)
                    tempC.delete();
                if ((tempC = srch.getDirectSuccessorByMeta("amnt")) != null)
                    tempC.delete();
            } else
            {
                // On this path "amnt" must exist, because its value is unboxed directly.
                final long currPos = (Long) srch.getDirectSuccessorByMeta("amnt").getValue();
                if (currPos > 1)
                    lastConceptHeadGen.generateCopy("с поиском");
            }
        }
    }

    /**
     * Deletes the current state's last-concept head, if there is one.
     */
    void removeLastConceptAndRel() throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
            lastConceptHead.delete();
    }

    /**
     * Reads the currentState field. It is true only when both the concept and the stored relation
     * match; for example, the same concept reached through relation 5 does not match a stored
     * relation of 7.
     */
    boolean needMarkAsLastConcept(IConcept a_concept, long a_relation) throws StorageException
    {
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        return lastConceptHead != null && a_concept.is(lastConceptHead.getDirectSuccessorByMeta("Язык ИРУО")) && ((Long) lastConceptHead.getDirectSuccessorByMeta("отношение").getValue()) == a_relation;
    }

    /**
     * True when saveLastConceptAndRel marked the head "с поиском", that is, when the search had
     * more than one hit.
     */
    boolean needAddSearchScrollsToLastConceptAndRel() throws StorageException
    {
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        return lastConceptHead != null && lastConceptHead.hasDirectSuccessorWithNameOrValue("с поиском");
    }

    /**
     * Returns the linked concept, or null when no head exists.
     */
    IConceptInt getMarkedAsLastConcept() throws StorageException
    {
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
            return lastConceptHead.getDirectSuccessorByMeta("Язык ИРУО");
        return null;
    }

    /**
     * Stored at the root, not in a state, so it survives state changes until it is removed or
     * replaced.
     */
    void saveLastLinkedConceptAndRel(IConcept a_concept, long a_relation) throws StorageException
    {
        final IConceptInt lastLinkedConceptHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("последнее выбранное понятие");
        if (lastLinkedConceptHead != null)
            lastLinkedConceptHead.delete();
        IConceptGenerator lastConceptHeadGen = local.generateFromRoot().generateCopy("последнее выбранное понятие");
        lastConceptHeadGen.generateLink("Язык ИРУО", a_concept);
        lastConceptHeadGen.generateWithValue("отношение", a_relation);
    }

    /**
     * Reads the cached isLinkMode field. Outside link mode it is always false; otherwise it
     * matches on both the concept and the relation.
     */
    boolean isLastLinkedConceptAndRel(IConcept a_concept, long a_relation) throws StorageException
    {
        if (!isLinkMode)
        {
            return false;
        }
        final IConceptInt lastLinkedConceptHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("последнее выбранное понятие");
        return lastLinkedConceptHead != null && a_concept.is(lastLinkedConceptHead.getDirectSuccessorByMeta("Язык ИРУО")) && ((Long) lastLinkedConceptHead.getDirectSuccessorByMeta("отношение").getValue()) == a_relation;
    }

    void removeLastLinkedConceptAndRel() throws StorageException
    {
        final IConceptInt lastLinkedConceptHead = ((IInforesourceInt) local).getRoot().getDirectSuccessor("последнее выбранное понятие");
        if (lastLinkedConceptHead != null)
            lastLinkedConceptHead.delete();
    }

    /**
     * Adds the "не прокручивать" flag only once and only when a last-concept head exists. Because
     * saveLastConceptAndRel recreates the head, it drops the flag.
     */
    void setDoNotScroll() throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
        {
            IConceptInt doNotScrollConcept = lastConceptHead.getDirectSuccessorByMeta("не прокручивать");
            if (doNotScrollConcept == null)
                ((IConceptGenerator) lastConceptHead).generateCopy("не прокручивать");
        }
    }

    /**
     * False when there is no head.
     */
    boolean isDoNotScroll() throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
        {
            return lastConceptHead.getDirectSuccessorByMeta("не прокручивать") != null;
        }
        return false;
    }

    /**
     * Same pattern as setDoNotScroll, for the "не подсвечивать" flag.
     */
    void setDoNotHighlight() throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
        {
            IConceptInt doNotScrollConcept = lastConceptHead.getDirectSuccessorByMeta("не подсвечивать");
            if (doNotScrollConcept == null)
                ((IConceptGenerator) lastConceptHead).generateCopy("не подсвечивать");
        }
    }

    /**
     * False when there is no head.
     */
    boolean isDoNotHighlight() throws StorageException
    {
        final IConceptInt currentState = getCurrentState();
        final IConceptInt lastConceptHead = currentState.getDirectSuccessor("обрабатываемое понятие");
        if (lastConceptHead != null)
        {
            return lastConceptHead.getDirectSuccessorByMeta("не подсвечивать") != null;
        }
        return false;
    }

    /**
     * Caches only misses. A meta-concept with no agent call is remembered by id and skipped later,
     * while a found call is looked up again on every call.
     */
    IConceptInt getHashedLookupTableAgentCall(IConcept currentMetaconcept) throws StorageException, MasException
    {
        long cId = ((IConceptInt) currentMetaconcept).getId();
        if (noAgentsToMetaconcepts.contains(cId))
            return null;

        IConceptInt agentCall = getLookupTableAgentCall(currentMetaconcept);
        if (agentCall == null)
            noAgentsToMetaconcepts.add(cId);
        return agentCall;
    }

    /**
     * Replaces the first "Структура интерфейса" link with one to the given inforesource.
     */
    void saveUIAbstractModel(IInforesource irUI) throws StorageException
    {
        IRelationInt[] ifIrLinks;
        if ((ifIrLinks = ((IInforesourceInt) local).getRoot().getOutcomingRelationsByMeta("Структура интерфейса")).length > 0)
            ifIrLinks[0].delete();
        local.generateFromRoot().generateLink("Структура интерфейса", irUI);
    }

    /**
     * Expects exactly one stored link; the assertion only checks this when assertions are enabled.
     */
    IInforesource loadUIAbstractModel() throws StorageException
    {
        IConceptInt[] ifIrRoots = ((IInforesourceInt) local).getRoot().getDirectSuccessorsByMeta("Структура интерфейса");
        assert ifIrRoots.length == 1 : "НЕТ СОХРАНЕННОГО ИР ИФ в ЛСД РЕДАКТОРА";
        return ifIrRoots[0].getInforesource();
    }

    /**
     * Rebuilds both caches from the state's "развернутые понятия". Entries without a "Язык ИРУО"
     * concept are collected and deleted after the loop, not during it, while their siblings are
     * still being iterated.
     */
    void hashUnfoldedConcepts(IConceptInt currentState) throws StorageException
    {
        unfoldedConceptsIds.clear();
        hashedUnfolds = new HashMap<>();
        List<IConceptInt> badUndfoldings = new ArrayList<>();

        for (IConceptInt unf : currentState.getDirectSuccessor("развернутые понятия").getDirectSuccessors())
        {
            final IConceptInt concept = unf.getDirectSuccessorByMeta("Язык ИРУО");
            if (concept != null)
            {
                unfoldedConceptsIds.add(concept.getId());
                // The key pairs the concept id with the entry's "отношение" value, so the same
                // concept unfolded under two relations gives two entries.
                hashedUnfolds.put(new ConceptsPair(concept.getId(), (Long) unf.getDirectSuccessorByMeta("отношение").getValue()), unf);
            } else
                badUndfoldings.add(unf);
        }

        for (IConceptInt badUndfolding : badUndfoldings)
            badUndfolding.delete();
    }

    /**
     * Stores the ISO 639-2 three-letter code as the single child of "Language"; for example, a
     * Russian locale is stored as "rus".
     */
    void setCurrentLanguage(Locale language) throws StorageException
    {
        final IConceptInt currLangC = ((IInforesourceInt) local).getRoot().getDirectSuccessor("Language");
        if (currLangC != null)
            currLangC.delete();
        local.generateFromRoot().generatePath("Language/" + language.getISO3Language());
    }

    /**
     * Rebuilds a Locale from the stored three-letter code. It returns null when no language has
     * been set.
     */
    Locale getCurrentLanguage() throws StorageException
    {
        final IConceptInt currLangC = ((IInforesourceInt) local).getRoot().getDirectSuccessor("Language");
        if (currLangC != null)
            return new Locale((String) currLangC.getDirectSuccessors()[0].getValue());

        return null;
    }

    /**
     * Expects a "search" node with "curr" and "amnt", for example rendering "3 из 10". The two
     * buttons send "srch" with valNum "prv" or "nxt".
     */
    Json enrichWithSearchScrollButtons(Json conceptHeader) throws UiException, StorageException
    {
        IConceptInt searchData = ((IInforesourceInt) local).getRoot().getDirectSuccessor("search");
        return uij.jblocks(
                conceptHeader,
                uij.jsec("iwe-concept-subheader", "",
                        uij.jtext("Результат поиска: " + searchData.getDirectSuccessorByMeta("curr").getValue() + " из " + searchData.getDirectSuccessorByMeta("amnt").getValue()),
                        uij.jspace(),
                        uij.jiconButton("iwe-move-up", "srch", "перейти к предыдущему", uij.params("valNum", "prv")),
                        uij.jiconButton("iwe-move-down", "srch", "перейти к следующему", uij.params("valNum", "nxt"))
                )
        );
    }

    /**
     * A null result only clears the node. An empty string marks the check "in progress". Any other
     * text is stored as "result". Every non-null call also records a timestamp.
     */
    void setCheckContextStatus(String result) throws StorageException
    {
        IConceptInt contextCheck = ((IInforesourceInt) local).getRoot().getDirectSuccessor("context conditions check");
        if (contextCheck != null)
            contextCheck.delete();

        if (result != null)
        {
            IConceptGenerator contextCheckGen = local.generateFromRoot().generateCopy("context conditions check");
            contextCheckGen.generateWithValue("timestamp", new Date());
            if ("".equals(result))
                contextCheckGen.generateCopy("in progress");
            else
                contextCheckGen.generateWithValue("result", result);
        }
    }

    /**
     * Replaces the whole search node. "erro" is written only for a non-blank error, and the other
     * fields are always written.
     */
    void reSaveSearchInfoIntoLSD(IConceptGenerator localG, IConceptInt searchC, String error, String searchData, String searchDataMeta, boolean findComments, boolean findExact, boolean findExactMeta, boolean findUnique, long curr, long amnt) throws StorageException
    {
        if (searchC != null)
            searchC.delete();
        IConceptGenerator searchG = localG.generateCopy("search");
        if (error != null && !"".equals(error.trim()))
            searchG.generateWithValue("erro", error);

        searchG.generateWithValue("data", searchData);
        searchG.generateWithValue("datm", searchDataMeta);
        searchG.generateWithValue("comm", findComments);
        searchG.generateWithValue("xact", findExact);
        searchG.generateWithValue("xctm", findExactMeta);
        searchG.generateWithValue("uniq", findUnique);
        searchG.generateWithValue("curr", curr);
        searchG.generateWithValue("amnt", amnt);

        // Removes the current state's last-concept head, so the next navigation marks a fresh
        // concept.
        removeLastConceptAndRel();
    }

    /**
     * Used by checkCompleteness on lookup tables. Inside the agent structure, it follows every
     * meta-relation except one ending at "локальная структура данных". Message templates and any
     * other inforesource are not traversed, and a storage error also returns false.
     */
    private static ITraverser getLookupTableTraverser()
    {
        return new ITraverser()
        {

            @Override
            public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation)
            {
                try
                {
                    if (inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.AGENT_STRUCTURE_FULL_NAME)))
                        return !"локальная структура данных".equals(DataConverter.getConceptNameOrStringedValue(metaRelation.getEnd()));

                    if (inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME)))
                        return false;

                }
                catch (StorageException e)
                {
                    e.printStackTrace();;
                }
                return false;
            }
        };
    }

    /**
     * Used by checkCompleteness on the access table. It follows relations only inside the
     * access-right table structure itself, and a storage error returns false.
     */
    private static ITraverser getAccessTableTraverser()
    {
        return new ITraverser()
        {

            @Override
            public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation)
            {
                try
                {
                    if (inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(EVC.ACCESS_RIGHT_TABLE_STRUCTURE_FULL_NAME)))
                        return true;
                }
                catch (StorageException e)
                {
                    e.printStackTrace();;
                }
                return false;
            }
        };
    }
}

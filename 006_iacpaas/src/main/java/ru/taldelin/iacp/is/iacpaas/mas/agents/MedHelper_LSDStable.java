/*
 * Keeps the navigation and editing state of an inforesource viewer/editor inside the agent's local
 * inforesource `local`, as concepts hung under its root and under a "история" list of states.
 * prePrepareForNavigation runs first for each UI message. When there is no state yet or an "ir"
 * parameter arrives, it rebuilds the history, the menu, the processed inforesource, the lookup
 * tables and the modes, then caches them in inherited fields. The other methods read or replace
 * single pieces of that tree. Per-state data (current concept, metaconcept, link info, unfolded
 * concepts) lives under the last history state, and session-wide data (mode, lookup tables, last
 * linked concept, scroll flag) lives directly under the root.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptsPair;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

@SuppressWarnings("Duplicates")
abstract class MedHelper_LSDStable extends
        MedHelper_StemStable {

    public static final Logger L = LoggerFactory.getLogger( EditViewHelper_LSD.class );

    /**
     * Ids of the unfolded concepts of a state; hashUnfoldedConcepts clears and refills it, so it
     * must be created before that call.
     */
    List<Long> unfoldedConceptsIds;
    // unfolded concepts keyed by concept id and incoming relation id
    Map<ConceptsPair, IConceptInt> hashedUnfolds;

    MedHelper_LSDStable( IRunningService runningService, IInforesource agentInforesource ) {

        super( runningService, agentInforesource );
    }

    /**
     * Prepares the fields that navigation reads; returns the processed inforesource root only when
     * it has just re-initialised, otherwise null.
     */
    IConcept prePrepareForNavigation(
		    UiParamsMessage msg, UiParamsMessageResultCreator rc,
            boolean callFromJS
    )
            throws StorageException {

        IConceptInt processedIrRoot = null;

        // A fresh session or an explicit "ir" request both discard the whole history and start
        // from the inforesource root.
        if(getCurrentState() == null || msg.getParam( "ir", null ) != null) {
            IConceptInt history = ((IInforesourceInt) local).getRoot()
                    .getDirectSuccessor( "история" );
                    if(history != null)
                        history.delete();
                    
            // newState recreates "история" because it was just deleted, so the current state
            // exists before any of the setters below need getCurrentState.
            newState();
            // JS-originated calls keep the existing menu; only full requests rebuild "меню" and
            // "инфо" as fresh copies.
            if(!callFromJS) {
                IConceptInt menu = ((IInforesourceInt) local).getRoot()
                    .getDirectSuccessor( "меню" );
                    if(menu != null)
                        menu.delete();
                local
                    .generateFromRoot()
                        .generateCopy( "меню" )
                        .generateCopy( "инфо" );
            }
            // This choice also sets the editing mode, so the mode flags read at the end of the
            // method reflect this call.
            processedIrRoot = receiveProcessedInforesourceRoot( msg );
            setProcessedInforesource( processedIrRoot );
            // The root is entered with relation id 0, meaning no incoming relation; the same pair
            // is stored as the processed concept.
            setCurrentConceptInfo( processedIrRoot, 0 );
            saveLastConceptAndRel( processedIrRoot, 0 );
            // The starting metaconcept is the root of the processed inforesource's
            // meta-inforesource, so the concept and the metaconcept stay in step.
            setCurrentMetaConcept(
                (( IInforesourceInt ) processedIrRoot.getInforesource()
                        .getMetaInforesource()).getRoot() );

            // Each lookup table is checked for completeness with the traverser below before being
            // linked, so a failing check throws and skips the remaining tables.
            IConcept processedLookupTablesRoot[]
                    = receiveProcessedLookupTablesRoot();
            for(IConcept processedLookupTableRoot : processedLookupTablesRoot) {
                (( IInforesourceInt ) processedLookupTableRoot
                        .getInforesource()).checkCompleteness(
                                getLookupTableTraverser() );
                addProcessedLookupTable( processedLookupTableRoot );
            }
            // The translations cache is always recreated empty on re-initialisation.
            IConceptInt translationsCacheC = ((IInforesourceInt) local).getRoot()
                    .getDirectSuccessor( "translations cache" );
                    if(translationsCacheC != null)
                        translationsCacheC.delete();
            local.generateFromRoot().generateCopy( "translations cache" );
        }

        // These fields are refreshed on every call, whether or not re-initialisation happened, so
        // they always mirror the stored tree.
        processedInforesource
                = ( IInforesourceInt ) getProcessedInforesource();
        currentState = getCurrentState();
        currentConcept = getCurrentConcept();

        isEnforceEditMode = isEnforceEditMode();
        isEditMode = isEditMode();
        isReadOnlyMode = isReadOnlyMode();

        hasLookupTables = hasLookupTables();
        return processedIrRoot;
    }

    /**
     * True only when the "таблицы соответствий" head exists and has at least one child.
     */
    boolean hasLookupTables() throws StorageException {

        IConceptInt lookupTablesRootHead = ((IInforesourceInt) local)
                .getRoot().getDirectSuccessor( "таблицы соответствий" );

        return null != lookupTablesRootHead
                && lookupTablesRootHead.getDirectSuccessors().length > 0;
    }

    IInforesourceInt getCurrentInforesource() throws StorageException {

        return ( IInforesourceInt ) getProcessedInforesource();
    }

    /**
     * Picks the inforesource to work on and sets the mode. If "ir" is given and the user name is
     * "1", that inforesource is loaded from the fund. Otherwise the first service output is used,
     * or the first input if there are no outputs. An "ir" from another user falls through to the
     * output/input choice.
     */
    private IConceptInt receiveProcessedInforesourceRoot( UiParamsMessage msg )
            throws StorageException {

        String inforesourceName = msg.getParam( "ir", null );
        IInforesourceInt processedInforesource;
        // we've got an input parameter
        // and the current user has privileges to load arbitrary inforesource
        if(inforesourceName != null
                && "1".equals(((IRunningServiceInt)runningService)
                        .getUser().getName() )) {

            processedInforesource = IacpaasToolboxImpl.get().fund()
                    .getInforesource( inforesourceName );
            // The initial inforesource is only ever viewed; any other named one is opened in
            // enforced-editor mode.
            if( !processedInforesource.is( IacpaasToolboxImpl.get().storage()
                    .getInitialInforesource() ))
                setEditingProcessMode( "принудительный редактор" );
            else setEditingProcessMode( "просмотр" );
		}
		else {
            IInforesource outputs[] = runningService.getService().
                    getOutputs();
            if( outputs.length > 0 ) {
                // we've got output, hmm
                processedInforesource = ( IInforesourceInt ) outputs[0];
                // what is the status of this inforesource?
                boolean processedInforesourceIsIruo
                        = processedInforesource.is( IacpaasToolboxImpl.get()
                                .storage().getInitialInforesource() );

                // Example: a user named "1" with a non-initial output gets "принудительный
                // редактор", another user gets "редактор", and the initial inforesource gets
                // "просмотр" for anyone.
                if( "1".equals(((IRunningServiceInt)runningService)
                        .getUser().getName() ) && !processedInforesourceIsIruo )
                    setEditingProcessMode( "принудительный редактор" );
                else if (!processedInforesourceIsIruo )
                    setEditingProcessMode( "редактор" );
                else
                    setEditingProcessMode( "просмотр" );
            }
            else {
                // no outputs: the first input is processed in read-only mode
                processedInforesource = ( IInforesourceInt ) runningService
                        .getService().getInputs()[ 0 ];
                setEditingProcessMode( "просмотр" );
            }
		}
        // in order to make sure no orphan concepts in body left
        processedInforesource.removeOrphanConcepts();
        return processedInforesource.getRoot();
    }

    /**
     * Collects the roots of the solver's read-only owned inforesources whose meta-inforesource is
     * the lookup-table structure; returns an empty array when none match.
     */
    private IConcept[] receiveProcessedLookupTablesRoot()
            throws StorageException {

        IInforesource lookupTableStructure
                = IacpaasToolboxImpl.get().storage()
                        .getInforesource( Names.LOOKUP_TABLE_STRUCTURE_FULL_NAME );

        IService service = runningService.getService();
        List<IConcept>
                processedLookupTablesRootList = new ArrayList<>();
        for (IInforesource ir : service.getSolver().getReadOnlyOwns())
            if( ir.getMetaInforesource().is( lookupTableStructure ) )
                processedLookupTablesRootList.add(
                        (( IInforesourceInt ) ir).getRoot() );
        return processedLookupTablesRootList.toArray(
                new IConcept[ processedLookupTablesRootList.size() ] );
    }

    /**
     * With no meta relation, editing counts as meta-editing when the current inforesource's meta
     * is the initial inforesource. Otherwise it depends on whether the relation ends at the
     * list-element or alternative-variant concept.
     */
    boolean isMetaEditing( IRelation metaRelation )
            throws StorageException {

        if(metaRelation == null)
            return IacpaasToolboxImpl.get().storage()
                    .getInitialInforesource().is( getCurrentInforesource()
                            .getMetaInforesource() );
        else {
            IConcept metaConceptEnd = metaRelation.getEnd();
            return metaConceptEnd.is( listElementConceptId )
                    || metaConceptEnd.is( altVariantConceptId);
        }
    }

    /**
     * Reads from the cached currentState field, so it depends on prePrepareForNavigation having
     * set it.
     */
    IConcept getCurrentMetaConcept()
            throws StorageException {

        return currentState.getSingleLinkedSuccessorByPath(
                "текущее метапонятие" );
    }

    /**
     * Replaces the single "текущее метапонятие" link of the current state, deleting any previous
     * one first so that only one remains.
     */
    private void setCurrentMetaConcept( IConcept concept )
            throws StorageException {

        IConceptInt currentState = getCurrentState();
        IConcept prevConcept = currentState.getSingleLinkedSuccessorByPath(
                        "текущее метапонятие" );
                if(prevConcept != null)
                    currentState.getDirectSuccessor( "текущее метапонятие" )
                    .delete();
              currentState
                .getGenerator()
                .generateULink( "текущее метапонятие", concept );
    }

    /**
     * Assumes the current state and its "текущее понятие" exist; a missing one throws a
     * NullPointerException on the chained call.
     */
    IConceptInt getCurrentConcept() throws StorageException {

        return getCurrentState()
        .getDirectSuccessor( "текущее понятие" ).
        getDirectSuccessorByMeta( "Язык ИРУО" );
    }

    /**
     * Returns null when the current state holds no incoming relation value.
     */
    Long getInRelationToCurrentConcept() throws StorageException {
        IConcept inRelationToCurrentConcept
                = getCurrentState()
                .getSuccessorByMeta(
                        Pathes.join( "текущее понятие", "отношение" ) );
        if(inRelationToCurrentConcept == null)
            return null;
        else
            return ( Long ) inRelationToCurrentConcept.getValue();
    }

    /**
     * Stores the concept and incoming relation id in the current state. An existing "текущее
     * понятие" has its first "Язык ИРУО" relation deleted and relinked, and its "отношение" value
     * updated or added. Otherwise a fresh head is built with both.
     */
    private void setCurrentConceptInfo( IConcept concept, long relationId )
            throws StorageException {

        IConceptInt currentState = getCurrentState();
        IConceptGenerator currentConceptInfo
                = ( IConceptGenerator ) currentState
                        .getDirectSuccessor( "текущее понятие" );
        if(currentConceptInfo != null) {
            // Indexes the first relation, so an existing head is expected to already hold one
            // "Язык ИРУО" relation.
            IRelationInt relToConcept = ( ( IConceptInt ) currentConceptInfo )
                    .getOutcomingRelationsByMeta( "Язык ИРУО" )[ 0 ];
            if(relToConcept != null)
                relToConcept.delete();
            currentConceptInfo
                    .generateLink( "текущее понятие", concept );

            IConceptInt inRelation
                    = currentState.getSuccessorByMeta(
                            Pathes.join( "текущее понятие", "отношение" ) );
            if(inRelation != null)
                inRelation.getEditor().setValue( relationId );
            else
                currentConceptInfo
                        .generateWithValue( "отношение", relationId );
        }
        else {
            currentConceptInfo = (( IConceptGenerator ) currentState)
                    .generateCopy("текущее понятие" );
            currentConceptInfo
                    .generateLink( "Язык ИРУО", concept );
            currentConceptInfo
                    .generateWithValue( "отношение", relationId );
        }
    }

    /**
     * The current state is the last child of "история"; null when there is no history or it is
     * empty.
     */
    IConceptInt getCurrentState() throws StorageException {

        IConceptInt history = ( ( IConceptInt ) local
                .generateFromRoot() ).getDirectSuccessor( "история" );

        if(history == null )
            return null;
        IConceptInt[] states = history.getDirectSuccessors();
        if(states.length != 0)
            return states[ states.length - 1 ];
        return null;
    }

    /**
     * Opens a new history state and records only the concept, its incoming relation and the
     * metaconcept in it.
     */
    void switchToNewState(IConcept concept, long inRelationId,
            IConcept metaConcept, IConcept parentConceptForLink,
            IConcept parentMetaconceptForLink, IConcept childMetaconceptForLink, Long metaRelId,
            String linkMode
    ) throws StorageException {

        newState();
        setCurrentConceptInfo( concept, inRelationId );
        setCurrentMetaConcept( metaConcept );
    }

    void switchToNewState( IConcept concept, long inRelationId,
            IConcept metaConcept )
    throws StorageException {

        switchToNewState( concept, inRelationId, metaConcept, null
                , null, null, null, null );
    }

    /**
     * Creates "история" on demand and appends a new "состояние". getCurrentState treats the last
     * child as current, so navigation relies on new states coming last.
     */
    private IConcept newState() throws StorageException {

        IConceptGenerator history = ( IConceptGenerator ) ( ( IConceptInt )
                local.generateFromRoot() ).getDirectSuccessor( "история" );
        if( history == null)
            history = local.generateFromRoot().generateCopy( "история" );
        return history.generateCopy( "состояние" );
    }

    /**
     * Requires "история" to exist; without it the chained call throws a NullPointerException.
     */
    IConceptInt[] getHistory() throws StorageException {

        return (( IInforesourceInt ) local).getRoot().
                getDirectSuccessor( "история" ).getDirectSuccessors();
    }

    /**
     * Keeps exactly one "обрабатываемый инфоресурс" link by deleting the old head before linking
     * the new root.
     */
    private void setProcessedInforesource( IConcept irRoot )
            throws StorageException {

        IConceptInt editedInforesourceHead
                = ( ( IInforesourceInt ) local ).getRoot()
                        .getDirectSuccessor( "обрабатываемый инфоресурс" );

        if(editedInforesourceHead != null)
            editedInforesourceHead.delete();

        // now we set a new one
        local.generateFromRoot()
        .generateULink("обрабатываемый инфоресурс", irRoot );
    }

    /**
     * Follows the stored link back to its inforesource and returns that inforesource's generator.
     */
    IInforesourceIntGenerator getProcessedInforesource()
            throws StorageException {

        return (( IInforesourceInt ) (( IInforesourceInt ) local )
            .getSingleLinkedSuccessorByPath( "обрабатываемый инфоресурс" )
                    .getInforesource()).getGenerator();
    }

    /**
     * Reuses or creates the "таблицы соответствий" head and adds one link per table root.
     */
    private void addProcessedLookupTable( IConcept tableRoot )
            throws StorageException {

        IConcept lookupTablesHead
                = (( IInforesourceInt ) local).getRoot()
                    .getDirectSuccessor( "таблицы соответствий" );
        if( lookupTablesHead == null )
            lookupTablesHead = local.generateFromRoot()
                    .generateCopy( "таблицы соответствий" );

         (( IConceptInt ) lookupTablesHead).getGenerator()
            .generateLink( "Структура таблицы соответствий", tableRoot );
    }

    IConceptInt getLookupTableAgentCall( IConcept concept )
            throws StorageException, MasException {

        return getLookupTableMapping( concept, "обращение к агенту" );
    }

    IConceptInt getLookupTableGrammar( IConcept concept )
            throws StorageException, MasException {

        return getLookupTableMapping( concept, "грамматика" );
    }

    /**
     * For example, a matching mapping that has a "только просмотр подсети" child yields true; a
     * match without that child, or no match at all, yields false.
     */
    boolean isStopFurtherModifications( IConcept concept )
            throws StorageException, MasException {

        return getLookupTableMapping( concept, "только просмотр подсети" )
                != null;
    }

    /**
     * Scans the tables in order and returns the target child of the first mapping whose "вершина"
     * is the concept, even if that child is null. It throws MasException when no lookup tables are
     * registered, and returns null when no mapping matches.
     */
    private IConceptInt getLookupTableMapping(
            IConcept concept, String target )
                throws StorageException, MasException {

        IConceptInt lookupTablesRoot = (( IInforesourceInt) local).getRoot()
                .getDirectSuccessor("таблицы соответствий" );
        if(null == lookupTablesRoot)
            throw new MasException("Не задано ни одной таблицы соответствий" );

        IConceptInt[] lookupTables = lookupTablesRoot.getDirectSuccessors();
        if(lookupTables.length == 0)
            throw new MasException( "Не задано ни одной таблицы соответствий" );
        // TODO NOTE: it's assumed that the first lookup table meeting is the only possible
        for(IConceptInt lookupTableRoot : lookupTables)
            for(IConceptInt mapping : lookupTableRoot.getDirectSuccessorsByMeta(
                    "соответствие" ))
                if(mapping.getSingleLinkedSuccessorByPath( "вершина" ).is( concept ))
                     return mapping.getDirectSuccessor( target );
        return null;
    }

    /**
     * Recreates "режим работы" each time; a child is added only for the three known modes, so any
     * other string leaves the head empty.
     */
    void setEditingProcessMode( String editingProcessMode )
            throws StorageException {

        IConceptInt editMode = (( IInforesourceInt ) local)
                .getRoot().getDirectSuccessor( "режим работы" );
        if(editMode != null)
            editMode.delete();
        IConceptGenerator startupMode
                = local.generateFromRoot().generateCopy( "режим работы" );

        if( ParamChecker.equalsToSome( editingProcessMode,
                new String[] {
                        "редактор", "просмотр", "принудительный редактор" } ) )
            startupMode.generateCopy( editingProcessMode );
    }

    /**
     * These readers take the first child of "режим работы", so setEditingProcessMode must have
     * stored a known mode first, or indexing fails.
     */
    boolean isReadOnlyMode() throws StorageException {

        return "просмотр".equals( (( IInforesourceInt ) local).getRoot()
                .getDirectSuccessor( "режим работы" )
                .getDirectSuccessors()[ 0 ].getValue() );
    }

    boolean isEnforceEditMode() throws StorageException {

        return "принудительный редактор".equals( (( IInforesourceInt ) local)
                .getRoot().getDirectSuccessor( "режим работы" )
                .getDirectSuccessors()[ 0 ].getValue() );
    }

    boolean isEditMode() throws StorageException {

        return "редактор".equals( (( IInforesourceInt ) local)
                .getRoot().getDirectSuccessor( "режим работы" )
                .getDirectSuccessors()[ 0 ].getValue() );
    }

    /**
     * Truncates history to the given state. Example: with states s1..s4 and stateId of s2, s3 and
     * s4 are deleted and s2 becomes current. An unknown id deletes nothing.
     */
    void backToState( long stateId )
            throws StorageException {
        
        IConceptInt states[] = ((IInforesourceInt)local)
                .getRoot().getDirectSuccessor( "история" )
                        .getDirectSuccessors();
        for(int i = 0; i < states.length; i++) {
            if(states[ i ].is( stateId )) {
                // all upward states are to be dropped
                for(int j = i + 1; j < states.length; j++) {
                    states[ j ].delete();
                }
                break;
            }
        }
    }

    /**
     * Deletes the last state so the one before it becomes current; an empty history is left as is.
     */
    void dropCurrentState()
            throws StorageException {

        IConceptInt states[] = ((IInforesourceInt)local).getRoot()
                .getDirectSuccessor( "история" ).getDirectSuccessors();
        if(states.length != 0)
            states[ states.length - 1 ].delete();
    }

    /**
     * Stores link-selection context in the current state's "ссылка", creating it when absent. A
     * null meta relation id is stored as 0, and each non-null concept argument adds its own link.
     */
    void setLinkInfo( IConcept parentConcept, IConcept parentMetaconcept,
            IConcept metaConcept, Long metaRelationIdL, String linkMode ) throws StorageException {

            long metaRelationId = 0;
            if(metaRelationIdL != null)
                metaRelationId = metaRelationIdL;
            IConceptInt currentState = getCurrentState();
            IConceptGenerator link
                    = ( IConceptGenerator ) currentState
                        .getDirectSuccessor( "ссылка" );
            if(link == null)
                link
                    = currentState.getGenerator().generateCopy("ссылка" );
            if(parentConcept != null )
                link
                    .generateULink( "понятие-предок", parentConcept );
            if(parentMetaconcept != null )
                link
                    .generateULink( "метапонятие-предок", parentMetaconcept );
            if(metaConcept != null )
                link
                    .generateULink( "метапонятие", metaConcept );
            link
                    .generateWithValue("метаотношение", metaRelationId );
            link
                    .generateCopy("режим" ).generateCopy( linkMode );
    }

    /**
     * These getters expect setLinkInfo to have created "ссылка" in the current state; without it
     * they throw a NullPointerException.
     */
    IConceptInt getParentConceptForLink()
            throws StorageException {

        return  getCurrentState()
               .getDirectSuccessor( "ссылка" )
                .getSingleLinkedSuccessorByPath( "понятие-предок" );
    }

    IConceptInt getParentMetaconceptForLink()
        throws StorageException {

    return  getCurrentState()
           .getDirectSuccessor( "ссылка" )
            .getSingleLinkedSuccessorByPath( "метапонятие-предок" );
    }

    IConceptInt getChildMetaConceptForLink()
            throws StorageException {

        return getCurrentState()
                .getDirectSuccessor( "ссылка" )
                    .getSingleLinkedSuccessorByPath( "метапонятие" );
    }

    /**
     * Finds, among the incoming relations of the stored child metaconcept, the one whose id equals
     * the stored meta relation id; null when none matches.
     */
    IRelationInt getMetaRelationForLink() throws StorageException {

        long relId = getMetaRelationIdForLink();
        for(IRelationInt rel :
                getChildMetaConceptForLink()
                        .getIncomingRelations() )
            if(rel.is( relId ))
                return rel;
        return null;
    }

    long getMetaRelationIdForLink() throws StorageException{

        return ( Long ) getCurrentState()
                .getSuccessorByMeta( "ссылка/метаотношение" ).getValue();
    }

    /**
     * Link mode is signalled by the presence of "ссылка" in the current state.
     */
    boolean isLinkMode() throws StorageException {

        return getCurrentState().getDirectSuccessor( "ссылка" ) != null;
    }

    // save/restore current concept info
    void saveLastConceptAndRel( IConcept concept, long relationId )
            throws StorageException {

        // "обрабатываемое понятие" is per-state and replaced wholesale; in link mode the
        // root-level last linked concept is also cleared, so the two markers do not both apply.
        IConceptInt currentState = getCurrentState();
        IConceptInt lastConceptHead = currentState.getDirectSuccessor( "обрабатываемое понятие" );
        if(lastConceptHead != null)
            lastConceptHead.delete();
            IConceptGenerator lastConceptHeadGen
                = (( IConceptGenerator ) currentState).generateCopy( "обрабатываемое понятие" );
            lastConceptHeadGen
                .generateLink( "Язык ИРУО", concept );
            lastConceptHeadGen
                .generateWithValue( "отношение", relationId );
            if( currentState.getDirectSuccessor( "ссылка" ) != null )
                removeLastLinkedConceptAndRel();
    }

    /**
     * Uses the cached currentState field. The stored relation is unboxed before comparing, so a
     * head without an "отношение" value throws a NullPointerException.
     */
    boolean needMarkAsLastConcept( IConcept concept, long relationId )
            throws StorageException {

        IConceptInt lastConceptHead = currentState.getDirectSuccessor( "обрабатываемое понятие" );
            return lastConceptHead != null && concept
                .is( lastConceptHead
                            .getDirectSuccessorByMeta( "Язык ИРУО" ) )
                && (( Long ) lastConceptHead
                                .getDirectSuccessorByMeta( "отношение" )
                                    .getValue() == relationId );
    }

    /**
     * Stored under the root rather than a state, so it survives state switches until replaced or
     * removed.
     */
    void saveLastLinkedConceptAndRel( IConcept concept, long relationId )
            throws StorageException {

        IConceptInt lastLinkedConceptHead
                = (( IInforesourceInt ) local)
                    .getRoot().getDirectSuccessor( "последнее выбранное понятие" );
        if(lastLinkedConceptHead != null)
            lastLinkedConceptHead.delete();
        IConceptGenerator lastConceptHeadGen
            = ( local.generateFromRoot().generateCopy( "последнее выбранное понятие" ) );
        lastConceptHeadGen
            .generateLink( "Язык ИРУО", concept );
        lastConceptHeadGen
            .generateWithValue( "отношение", relationId );
    }

    /**
     * Answers false outside link mode without looking at storage; otherwise it compares both
     * concept and relation id.
     */
    boolean isLastLinkedConceptAndRel( IConcept concept, long relationId )
            throws StorageException {

        if (!isLinkMode )
            return false;

        IConceptInt lastLinkedConceptHead
                = (( IInforesourceInt ) local)
                    .getRoot().getDirectSuccessor( "последнее выбранное понятие" );
        return lastLinkedConceptHead != null && concept
            .is( lastLinkedConceptHead
                    .getDirectSuccessorByMeta( "Язык ИРУО" ) )
            && (( Long ) lastLinkedConceptHead
                                .getDirectSuccessorByMeta( "отношение" )
                                    .getValue() == relationId );
    }

    void removeLastLinkedConceptAndRel() throws StorageException {

        IConceptInt lastLinkedConceptHead
                = (( IInforesourceInt ) local )
                    .getRoot().getDirectSuccessor( "последнее выбранное понятие" );
        if(lastLinkedConceptHead != null)
            lastLinkedConceptHead.delete();
    }

    /**
     * The scroll flag is just the presence of "не прокручивать" under the root; setting it twice
     * still leaves one concept.
     */
    void setDoNotScroll() throws StorageException {

        IConceptInt doNotScrollConcept =
                (( IInforesourceInt ) local )
                .getRoot().getDirectSuccessor( "не прокручивать" );

        if(doNotScrollConcept == null )
            local.generateFromRoot()
                    .generateCopy( "не прокручивать" );
    }

    boolean isDoNotScroll() throws StorageException {

        return (( IInforesourceInt ) local )
                    .getRoot()
                        .getDirectSuccessor( "не прокручивать" ) != null;
    }

    void removeDoNotScroll() throws StorageException {

        IConceptInt doNotScrollConcept =
                (( IInforesourceInt ) local )
                .getRoot().getDirectSuccessor( "не прокручивать" );
        if(doNotScrollConcept != null )
            doNotScrollConcept.delete();
    }

    // remembers metaconcepts having no agent call links to skip repeated lookups
    IConceptInt getHashedLookupTableAgentCall( IConcept concept )
	            throws StorageException, MasException {

        // Only misses are cached. A metaconcept with an agent call is looked up again on each
        // call, and an exception leaves the set unchanged.
        long cId = (( IConceptInt ) concept ).getId();
        if(noAgentsToMetaconcepts.contains(cId))
            return null;
        IConceptInt agentCall = getLookupTableAgentCall( concept );
        if(agentCall == null)
            noAgentsToMetaconcepts.add(cId);
        return agentCall;
    }

    /**
     * Replaces the first "Структура интерфейса" link, if any, with a link to the given
     * inforesource.
     */
    void saveUIAbstractModel( IInforesource irUI ) throws StorageException {

        IRelationInt ifIrLinks[];
        if((ifIrLinks = ((IInforesourceInt)local).getRoot()
                .getOutcomingRelationsByMeta("Структура интерфейса")).length > 0 )
            ifIrLinks[ 0 ].delete();
        local.generateFromRoot().generateLink("Структура интерфейса",
                irUI );
    }

    IInforesource loadUIAbstractModel() throws StorageException {

        // Expects exactly one saved interface link; with assertions disabled and none saved,
        // indexing throws.
        IConceptInt ifIrRoots[] = ((IInforesourceInt)local).getRoot()
                .getDirectSuccessorsByMeta("Структура интерфейса" );
        assert ifIrRoots.length == 1: "НЕТ СОХРАННЕННОГО ИР ИФ в ЛСД РЕДАКТОРА";
        return ifIrRoots[ 0 ].getInforesource();
    }

    /**
     * Rebuilds the id list and map from the state's "развернутые понятия". Example: an entry
     * linking concept 42 with relation 7 adds 42 and maps (42, 7) to that entry. Entries without a
     * "Язык ИРУО" subconcept are deleted once the scan ends. A repeated pair overwrites the
     * earlier map entry but appends its id again.
     */
    void hashUnfoldedConcepts( IConceptInt currentState ) throws StorageException {

        unfoldedConceptsIds.clear();
        hashedUnfolds = new HashMap<ConceptsPair, IConceptInt>();
        List<IConceptInt> badUndfoldings = new ArrayList<IConceptInt>();
        for(IConceptInt c:
                currentState.getDirectSuccessor( "развернутые понятия" )
                .getDirectSuccessors() ) {

            IConceptInt subConcept = c.getDirectSuccessorByMeta( "Язык ИРУО" );
            if( subConcept != null ) {
                unfoldedConceptsIds
                        .add( subConcept.getId() );
                hashedUnfolds
                        .put( new ConceptsPair( subConcept.getId(),
                                (( Long ) c.getDirectSuccessorByMeta( "отношение" ).getValue()
                                        )
                               ), c );
            }
            else
                badUndfoldings.add( c );
        }
        for(IConceptInt badUndfolding : badUndfoldings)
            badUndfolding.delete();
    }

    /**
     * Completeness-check traverser: for the agent structure it follows every meta relation except
     * those ending at "локальная структура данных"; for any other inforesource it returns false. A
     * StorageException is printed and also yields false.
     */
    private static ITraverser getLookupTableTraverser()
    {
            return new ITraverser()
            {
                    @Override
                    public boolean needToTraverse( IInforesource inforesource,
                            IRelation metaRelation )
                    {
                            try
                            {
                                    if( inforesource.is( IacpaasToolboxImpl.get()
                                            .fund()
                                            .getInforesource( Names.AGENT_STRUCTURE_FULL_NAME ) ) )
                                            return !"локальная структура данных".equals(
                                                    DataConverter
                                                            .getConceptNameOrStringedValue(
                                                                    metaRelation
                                                                            .getEnd() ) );
                                    else if( !inforesource.is( IacpaasToolboxImpl.get().fund().
                                            getInforesource(
                                                    Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME ) ) )
                                            return false;

                                            return false;
                            }
                            catch( StorageException e )
                            {
                                    e.printStackTrace();
                            }

                            return false;
                    }
            };
    }
}

/*
 * Exposes a natively implemented store of inforesources, concepts and relations to Java, wrapped
 * in a singleton lifecycle. A static initializer loads the native library before any member can
 * run. getInstance(String) then builds the single instance: its constructor calls init, reads the
 * initial root id and names that root inside its own transaction. Almost every operation is a
 * native method taking a transaction id obtained from startTransaction and finished by
 * commitTransaction or rollbackTransaction. The few Java-coded helpers combine those natives: they
 * filter inforesources by meta id, search the root's outgoing relations by end-concept name, and
 * mask an id. free closes the native side and drops the singleton.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.data.RelationData;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Final, and its only constructor is private, so the single instance can only come from
 * getInstance(String).
 */
public final class Cache
{
    /**
     * Mask used by getInforesourceId: ANDing an id with it keeps only the bits set here and clears
     * the rest, so any two ids that agree on those bits give the same result.
     */
    public static final long irMask = -36028801313931264L;
    /**
     * Fair read-write lock (waiting threads are served roughly in arrival order) kept in a static
     * field so every user of the cache shares one lock; the methods in this class take no lock
     * themselves.
     */
    public static final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * Plain monitor objects published for callers' synchronized blocks; nothing in this class
     * synchronizes on them.
     */
    public static final Object refLock = new Object();
    public static final Object lockGCstatus = new Object();
    /**
     * Object kind codes. Values repeat across the groups below: 3 is both OBJECT_TYPE_INFORESOURCE
     * and CONCEPT_TYPE_TERMINAL_VALUE. A code therefore only has meaning together with the call it
     * is passed to.
     */
    public static final byte OBJECT_TYPE_INFORESOURCE = 3;
    public static final byte OBJECT_TYPE_CONCEPT = 4;
    public static final byte OBJECT_TYPE_RELATION = 5;
    /**
     * Concept kind codes, contiguous from 0 to 3.
     */
    public static final byte CONCEPT_TYPE_ROOT = 0;
    public static final byte CONCEPT_TYPE_NONTERMINAL = 1;
    public static final byte CONCEPT_TYPE_TERMINAL_SORT = 2;
    public static final byte CONCEPT_TYPE_TERMINAL_VALUE = 3;
    /**
     * Relation codes for the byte parameters named sp, declared out of numeric order. Together
     * they cover each value 0 through 11 exactly once. Each _MM variant is its base code plus one
     * (COPY 0/1, EXACTLY_ONE 2/3, LIST 4/5, SEQ 8/9, SET 10/11). PROXY 6 and ALTERNATIVES 7 have
     * no _MM pair.
     */
    public static final byte RELATION_SP_TYPE_COPY = 0;
    public static final byte RELATION_SP_TYPE_EXACTLY_ONE = 2;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SET = 10;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES = 7;
    public static final byte RELATION_SP_TYPE_EXACTLY_ONE_MM = 3;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SET_MM = 11;
    public static final byte RELATION_SP_TYPE_COPY_MM = 1;
    public static final byte RELATION_SP_TYPE_PROXY = 6;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SEQ = 8;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SEQ_MM = 9;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_LIST = 4;
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_LIST_MM = 5;
    /**
     * Assigned once by the constructor from init's return value and afterwards only read; it is 0
     * before that assignment.
     */
    private long initialInforesourceId = 0L;
    /**
     * Assigned by the constructor right after init, from getInitialInforesourceRoot.
     */
    private long initialInforesourceRootId = 0L;
    /**
     * Singleton holder: null until getInstance(String) completes, and null again after a
     * successful free.
     */
    private static Cache instance;

    /**
     * Runs once when the class is initialized, so the native methods are bound before any instance
     * exists. Only an UnsatisfiedLinkError whose message contains the not-found text triggers the
     * second attempt. Any other link error is rethrown unchanged.
     */
    static
    {
        try
        {
            System.loadLibrary("mas");
        }
        catch (UnsatisfiedLinkError ex)
        {
            if (ex.getMessage().contains("no mas in java.library.path"))
            {
                // System.loadLibrary maps a bare name to a platform file name, and on Windows it
                // adds no prefix (mas becomes mas.dll). This retry therefore finds a file whose
                // base name already carries the prefix. If it fails too, its error propagates and
                // class initialization fails.
                System.loadLibrary("libmas");
            }
            else
            {
                throw ex;
            }
        }
    }

    /**
     * Returns the id that every other native call takes as trid. The constructor shows the
     * expected cycle: start, do the work, commit, and on CacheException roll back and rethrow.
     */
    public native long startTransaction() throws CacheException;

    public native void commitTransaction(long trid) throws CacheException;

    public native void rollbackTransaction(long trid) throws CacheException;

    public native void deleteObject(long trid, long id) throws CacheException;

    public native void deleteInforesource(long trid, long inforesourceId) throws CacheException;

    public native void deleteRelation(long trid, long relationId) throws CacheException;

    public native void deleteConcept(long trid, long conceptId) throws CacheException;

    /**
     * Returns nothing, so the only outcome a caller can observe is whether it throws
     * CacheException. The exists methods, by contrast, answer with a boolean.
     */
    public native void checkType(long trid, long id, byte type) throws CacheException;

    public native void checkCompatible(long trid, long firstId, long secondId) throws CacheException;

    public native boolean exists(long trid, long id) throws CacheException;

    public native boolean existsInforesource(long trid, long inforesourceId) throws CacheException;

    public native boolean existsConcept(long trid, long conceptId) throws CacheException;

    public native boolean existsRelation(long trid, long relationId) throws CacheException;

    public native void collectGarbage(long trid, boolean flag)
            throws CacheException;

    public native long[] getInconsistentIrIds(long trid) throws CacheException;

    public native long createInforesource(long trid, long metaIrId, long metaAxiomId)
            throws CacheException;

    public native long[] getInforesourcesIds(long trid) throws CacheException;

    public native long getMetaInforesourceId(long trid, long inforesourceId)
            throws CacheException;

    public native void setMetaInforesourceId(long trid, long inforesourceId, long metaInforesourceId)
            throws CacheException;

    public native void markPersistent(long trid, long inforesourceId) throws CacheException;

    public native void resetPersistent(long trid, long inforesourceId) throws CacheException;

    public native boolean isPersistent(long trid, long inforesourceId) throws CacheException;

    public native void setInforesourceOwnerId(long trid, long inforesourceId, long ownerId)
            throws CacheException;

    public native long getInforesourceOwnerId(long trid, long inforesourceId)
            throws CacheException;

    public native boolean isInforesourceOwner(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native void setInforesourcePrivacyState(long trid, long inforesourceId, boolean state)
            throws CacheException;

    public native boolean getInforesourcePrivacyState(long trid, long inforesourceId)
            throws CacheException;

    public native void setInforesourceInPersonalFund(long trid, long inforesourceId, boolean inPersonalFund)
            throws CacheException;

    public native boolean isInforesourceInPersonalFund(long trid, long inforesourceId)
            throws CacheException;

    public native void setInforesourceLockState(long trid, long inforesourceId, boolean locked)
            throws CacheException;

    public native boolean getInforesourceLockState(long trid, long inforesourceId)
            throws CacheException;

    public native boolean addInforesourceReadUserId(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native boolean addInforesourceWriteUserId(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native boolean removeInforesourceReadUserId(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native boolean removeInforesourceWriteUserId(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native long[] getInforesourceReadUserIds(long trid, long inforesourceId)
            throws CacheException;

    public native boolean isInforesourceReadUser(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native long[] getInforesourceWriteUserIds(long trid, long inforesourceId)
            throws CacheException;

    public native boolean isInforesourceWriteUser(long trid, long inforesourceId, long userId)
            throws CacheException;

    public native void clearInforesourceReadUserIds(long trid, long inforesourceId)
            throws CacheException;

    public native void clearInforesourceWriteUserIds(long trid, long inforesourceId)
            throws CacheException;

    public native long getInforesourceDate(long trid, long inforesourceId)
            throws CacheException;

    public native long getInforesourceModificationDate(long trid, long inforesourceId)
            throws CacheException;

    public native long getInforesourceCreationDate(long trid, long inforesourceId)
            throws CacheException;

    public native String getInforesourceLanguageCode(long trid, long inforesourceId)
            throws CacheException;

    public native void setInforesourceLanguageCode(long trid, long inforesourceId, String languageCode)
            throws CacheException;

    public native long getInforesourceLangResourcesIrId(long trid, long inforesourceId)
            throws CacheException;

    public native boolean setInforesourceLangResourcesIrId(long trid, long inforesourceId, long langResourcesIrId)
            throws CacheException;

    public native void removeInforesourceLangResourcesIrId(long trid, long inforesourceId)
            throws CacheException;

    public native boolean setInforesourceFormulasIrId(long trid, long inforesourceId, long formulasIrId)
            throws CacheException;

    public native boolean removeInforesourceFormulasIrId(long trid, long inforesourceId)
            throws CacheException;

    public native long getInforesourceFormulasIrId(long trid, long inforesourceId)
            throws CacheException;

    public native boolean addInforesourceContextIrId(long trid, long inforesourceId, long contextIrId)
            throws CacheException;

    public native boolean removeInforesourceContextIrId(long trid, long inforesourceId, long contextIrId)
            throws CacheException;

    public native long[] getInforesourceContextIrIds(long trid, long inforesourceId)
            throws CacheException;

    public native long[] getInforesourceContextedIrIds(long trid, long inforesourceId)
            throws CacheException;

    public native boolean isSystemInforesource(long trid, long inforesourceId) throws CacheException;

    public native void setSystemInforesource(long trid, long inforesourceId, boolean system)
            throws CacheException;

    /**
     * These quota, byte-size, terminal-value-type and start-pack natives declare no checked
     * exception, so callers are not forced to catch CacheException around them.
     */
    public native byte getConceptsQuotaFactor(long trid, long inforesourceId);

    public native void setConceptsQuotaFactor(long trid, long inforesourceId, byte factor);

    public native byte getRelationsQuotaFactor(long trid, long inforesourceId);

    public native void setRelationsQuotaFactor(long trid, long inforesourceId, byte factor);

    public native byte getSizeQuotaFactor(long trid, long inforesourceId);

    public native void setSizeQuotaFactor(long trid, long inforesourceId, byte factor);

    public native long getInforesourceByteSize(long trid, long inforesourceId);

    public native String getInforesourceOperationsInfo(long trid, long inforesourceId) throws CacheException;

    public native void setInforesourceOperationsInfo(long trid, long inforesourceId, String info) throws CacheException;

    public native Object getInforesourceOperationsSource(long trid, long inforesourceId) throws CacheException;

    public native void setInforesourceOperationsSource(long trid, long inforesourceId, byte[] source) throws CacheException;

    public native Object getInforesourceOperationsBytecode(long trid, long inforesourceId) throws CacheException;

    public native void setInforesourceOperationsBytecode(long trid, long inforesourceId, byte[] bytecode) throws CacheException;

    public native long createConcept(long trid, long inforesourceId, byte conceptType) throws CacheException;

    public native long getInforesourceConceptsAmount(long trid, long inforesourceId)
            throws CacheException;

    public native long[] getInforesourceConceptsIds(long trid, long inforesourceId)
            throws CacheException;

    public native byte getConceptType(long trid, long conceptId) throws CacheException;

    public native long getRootId(long trid, long inforesourceId) throws CacheException;

    public native long getMetaRootId(long trid, long inforesourceId) throws CacheException;

    public native void setMetaRootId(long trid, long inforesourceId, long metaRootId)
            throws CacheException;

    /**
     * getListOrAltConceptOrRelationId uses this to list the initial root's relations.
     */
    public native long[] getOutcomingRelationsIds(long trid, long conceptId)
            throws CacheException;

    public native long[] getOutcomingRelationsIdsByMeta(long trid, long conceptId, long metaId)
            throws CacheException;

    public native long[] getOutcomingRelationsRangeIds(long trid, long conceptId, long rangeStart, long rangeEnd)
            throws CacheException;

    public native long getOutcomingRelationsAmount(long trid, long conceptId)
            throws CacheException;

    public native long getDirectSuccessorId(long trid, long conceptId, Object key, byte type)
            throws CacheException;

    public native long getDirectSuccessorIdByMeta(long trid, long conceptId, Object meta, byte type)
            throws CacheException;

    public native long[] getDirectSuccessorsIdsByMeta(long trid, long conceptId, Object meta, byte type)
            throws CacheException;

    public native long[] getDirectSuccessorsIds(long trid, long conceptId) throws CacheException;

    public native long[] getIncomingRelationsIds(long trid, long conceptId)
            throws CacheException;

    public native void setConceptComment(long trid, long conceptId, String comment)
            throws CacheException;

    public native String getConceptComment(long trid, long conceptId) throws CacheException;

    public native void setConceptName(long trid, long conceptId, String name) throws CacheException;

    public native void _debug_resetConceptNameValue(long trid, long conceptId) throws CacheException;

    public native void setConceptClonedName(long trid, long conceptId, long sourceConceptId)
            throws CacheException;

    public native Object getConceptName(long trid, long conceptId) throws CacheException;

    public native void setConceptTerminalSortType(long trid, long conceptId, byte sortType)
            throws CacheException;

    public native byte getConceptTerminalSortType(long trid, long conceptId)
            throws CacheException;

    public native Object getConceptTerminalValueValue(long trid, long conceptId)
            throws CacheException;

    public native void setConceptTerminalValueValue(long trid, long conceptId, Object value)
            throws CacheException;

    public native void setConceptTerminalValueClonedValue(long trid, long conceptId, long sourceConceptId)
            throws CacheException;

    public native byte getConceptTerminalValueType(long trid, long conceptId);

    public native long[] getClonedConceptsIds(long trid, long conceptId)
            throws CacheException;

    public native long getClonedConceptsAmount(long trid, long conceptId)
            throws CacheException;

    public native long getOriginalConceptId(long trid, long conceptId) throws CacheException;

    public native void setConceptCreatorId(long trid, long conceptId, long creatorId)
            throws CacheException;

    public native long getConceptCreatorId(long trid, long conceptId)
            throws CacheException;

    public native long getConceptCreationDate(long trid, long conceptId)
            throws CacheException;

    public native void setConceptModificationInfo(long trid, long conceptId, long modifierId, byte modificationType)
            throws CacheException;

    public native long getConceptModifierId(long trid, long conceptId)
            throws CacheException;

    public native long getConceptModificationDate(long trid, long conceptId)
            throws CacheException;

    public native byte getConceptModificationType(long trid, long conceptId)
            throws CacheException;

    public native long createRelation(long trid, long beginId, long endId, long metaIrId, long metaRelationId, byte sp, boolean flag)
            throws CacheException;

    public native long getInforesourceRelationsAmount(long trid, long inforesourceId)
            throws CacheException;

    public native long[] getInforesourceRelationsIds(long trid, long inforesourceId)
            throws CacheException;

    public native RelationData getRelationData(long trid, long relationId)
            throws CacheException;

    public native byte getRelationEndSp(long trid, long relationId) throws CacheException;

    public native long getRelationEndId(long trid, long relationId) throws CacheException;

    public native long getRelationBeginId(long trid, long relationId) throws CacheException;

    public native long getMetaRelationId(long trid, long relationId) throws CacheException;

    public native void markCreateLinkWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native void removeMarkCreateLinkWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native boolean isMarkedCreateLinkWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native void markCreateConceptWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native void removeMarkCreateConceptWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native boolean isMarkedCreateConceptWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native void markCreateClonedConceptWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native void removeMarkCreateClonedConceptWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native boolean isMarkedCreateClonedConceptWhenGenerate(long trid, long relationId)
            throws CacheException;

    public native void setAllMarks(long trid, long relationId)
            throws CacheException;

    public native void removeAllMarks(long trid, long relationId)
            throws CacheException;

    public native void setRelationEndSp(long trid, long relationId, byte sp)
            throws CacheException;

    public native void setMetaRelationId(long trid, long relationId, long metaRelationId, boolean flag)
            throws CacheException;

    public native boolean moveRelation(long trid, long relationId, long targetId, boolean firstFlag, boolean secondFlag)
            throws CacheException;

    public native void setRelationComment(long trid, long relationId, String comment)
            throws CacheException;

    public native String getRelationComment(long trid, long relationId) throws CacheException;

    public native long[] getGeneratedRelationsIds(long trid, long relationId)
            throws CacheException;

    public native long getGeneratedRelationsAmount(long trid, long relationId)
            throws CacheException;

    public native void _debug_addGeneratedRelationId(long trid, long relationId, long generatedRelationId)
            throws CacheException;

    public native void setRelationCreatorId(long trid, long relationId, long creatorId)
            throws CacheException;

    public native long getRelationCreatorId(long trid, long relationId)
            throws CacheException;

    public native long getRelationCreationDate(long trid, long relationId)
            throws CacheException;

    public native void setRelationModificationInfo(long trid, long relationId, long modifierId, byte modificationType)
            throws CacheException;

    public native long getRelationModifierId(long trid, long relationId)
            throws CacheException;

    public native long getRelationModificationDate(long trid, long relationId)
            throws CacheException;

    public native byte getRelationModificationType(long trid, long relationId)
            throws CacheException;

    public native void deleteOutcomingRelationsAndEndTerminalsStartPack(long trid, long conceptId);

    /**
     * Private: only the constructor calls it, passing the cache file name and the root name
     * string, and it keeps the result as initialInforesourceId. It runs before
     * getInitialInforesourceRoot in the constructor.
     */
    private native long init(String cacheFilename, String initialInforesourceName) throws CacheException;

    /**
     * Returns the id kept at construction, without a native call or transaction id.
     */
    public long getInitialInforesourceId()
    {
        return this.initialInforesourceId;
    }

    public long getInitialInforesourceRootId()
    {
        return this.initialInforesourceRootId;
    }

    public native void createFundStructureInforesource(long trid, long id);

    public native long getFundStructureInforesourceId(long trid);

    /**
     * Keeps each inforesource whose meta inforesource id equals metaInforesourceId. It makes one
     * getMetaInforesourceId call per inforesource within the caller's transaction and preserves
     * the order getInforesourcesIds returned. Example: ids 7, 8, 9 with meta ids 5, 6, 5 and
     * metaInforesourceId 5 give {7, 9}. With no match the result is an empty array, not null.
     */
    public long[] getGeneratedInforesourcesIds(long trid, long metaInforesourceId)
            throws CacheException {
        long[] allInforesources = getInforesourcesIds(trid);
        // Capacity is sized for the case where every inforesource matches, so add never has to
        // grow the vector.
        Vector<Long> irs = new Vector<>(allInforesources.length);

        for (long ir : allInforesources) {
            if (getMetaInforesourceId(trid, ir) == metaInforesourceId) {
                irs.add(ir);
            }
        }

        // Copies into a primitive array so the result has the same long[] shape as the native id
        // getters.
        long[] result = new long[irs.size()];
        for (int i = 0; i < irs.size(); i++) {
            result[i] = irs.get(i);
        }

        return result;
    }

    public native void _debug_cleanAllListedIds(long trid);

    public native void _debug_deleteOrphanedRelation(long trid, long relationId);

    public native int _debug_getRefsCount(long trid, long id);

    public native int _debug_getIrFreeNodesAmount(long trid, long inforesourceId);

    public native void mergeIrFreeNodes(long trid, long inforesourceId);

    /**
     * Static and private; free is its only caller.
     */
    private static native void close() throws CacheException;

    /**
     * After init and reading the root id, the constructor gives the root concept the same name
     * string passed to init, in a transaction of its own. If that fails, the transaction is rolled
     * back and the exception rethrown, so getInstance(String) never assigns instance.
     */
    private Cache(String cacheFilename) throws CacheException
    {
        this.initialInforesourceId = init(cacheFilename, "Язык ИРУО");
        this.initialInforesourceRootId = getInitialInforesourceRoot();
        long trid = startTransaction();
        try
        {
            setConceptName(trid, this.initialInforesourceRootId, "Язык ИРУО");
            commitTransaction(trid);
        }
        catch (CacheException ex)
        {
            // Only CacheException is caught. If the rollback itself throws, that exception
            // replaces the original one.
            rollbackTransaction(trid);
            throw ex;
        }
    }

    private native long getInitialInforesourceRoot() throws CacheException;

    /**
     * Creates the singleton on the first call. Later calls return the existing instance and ignore
     * cacheFilename.
     */
    public static Cache getInstance(String cacheFilename) throws CacheException
    {
        if (instance == null)
        {
            instance = new Cache(cacheFilename);
        }
        return instance;
    }

    /**
     * Needs a prior successful getInstance(String). The assert fires only when assertions are
     * enabled; otherwise this returns null before creation.
     */
    public static Cache getInstance()
    {
        assert (instance != null);

        return instance;
    }

    public static boolean alreadyCreated()
    {
        return instance != null;
    }

    /**
     * Closes the native side first. instance is cleared only if close returns normally, so a
     * CacheException leaves the old singleton in place. After a successful free,
     * getInstance(String) builds a new instance and calls init again.
     */
    public static void free() throws CacheException
    {
        close();
        instance = null;
    }

    /**
     * These four getters look up one of two fixed names among the concepts reached from the
     * initial root. They return either the matched end concept or the relation leading to it. Each
     * call repeats the scan; nothing is cached here.
     */
    public long getListElementConceptId() throws StorageException {
        return getListOrAltConceptOrRelationId("описать элемент списка", true);
    }

    public long getAltVariantConceptId() throws StorageException {
        return getListOrAltConceptOrRelationId("описать вариант альтернативы", true);
    }

    public long getListElementRelationId() throws StorageException {
        return getListOrAltConceptOrRelationId("описать элемент списка", false);
    }

    public long getAltVariantRelationId() throws StorageException {
        return getListOrAltConceptOrRelationId("описать вариант альтернативы", false);
    }

    /**
     * Pure bit arithmetic with no native call and no transaction. It accepts any long without
     * checking that it names an existing concept.
     */
    public long getInforesourceId(long conceptId) {
        return conceptId & irMask;
    }

    /**
     * Scans the initial root's outgoing relations in the order returned and stops at the first
     * whose end concept's name equals iruoPrimitive, ignoring case. The name comes back as Object
     * and goes through String.valueOf, so a null name becomes the text "null" instead of throwing.
     * Returns 0 when nothing matches. It reads through the static instance rather than this.
     */
    private long getListOrAltConceptOrRelationId(String iruoPrimitive, boolean isConcept) throws StorageException {
        Cache cache = Cache.getInstance();
        final long langIRUO = cache.getInitialInforesourceRootId();
        // Passes 1 as the transaction id for all three native calls here, rather than taking one
        // from the caller.
        final long[] rels = cache.getOutcomingRelationsIds(1L, langIRUO);
        for (long relation : rels) {
            final long endConcept = cache.getRelationEndId(1L, relation);
            if (iruoPrimitive.equalsIgnoreCase(String.valueOf(cache.getConceptName(1L, endConcept)))) {
                return isConcept ? endConcept : relation;
            }
        }
        return 0;
    }
}

/*
 * Places the Cache singleton behind a second singleton that forwards a subset of its operations.
 * That subset covers starting and committing transactions (no rollback), creating and deleting
 * inforesources, concepts and relations, marking persistence, type checks, and concept names and
 * comments. getInstance(String) must run first: it creates or reuses the Cache and stores it in
 * the static field that every instance method forwards to. free tears down the Cache and then this
 * wrapper.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;

public final class ProxyCache
{
    /**
     * Assigned only in getInstance(String). free does not clear it, so it keeps the freed Cache
     * until a later getInstance(String) replaces it.
     */
    private static Cache instance;
    private static ProxyCache instanceOut;

    private ProxyCache()
    {
    }

    /**
     * If the Cache already exists, Cache.getInstance returns it unchanged and cacheFilename has no
     * effect.
     */
    public static ProxyCache getInstance(String cacheFilename) throws CacheException
    {
        if (instanceOut == null)
        {
            instance = Cache.getInstance(cacheFilename);
            instanceOut = new ProxyCache();
        }
        return instanceOut;
    }

    /**
     * Declares CacheException but never throws it. With assertions disabled it returns null if
     * getInstance(String) has not run.
     */
    public static ProxyCache getInstance() throws CacheException
    {
        assert (instanceOut != null);
        return instanceOut;
    }

    public long createInforesource(long trid, long metaIrId, long metaAxiomId) throws CacheException
    {
        return instance.createInforesource(trid, metaIrId, metaAxiomId);
    }

    public void markPersistent(long trid, long irId) throws CacheException
    {
        instance.markPersistent(trid, irId);
    }

    public long createConcept(long trid, long irid, byte ct) throws CacheException
    {
        return instance.createConcept(trid, irid, ct);
    }

    /**
     * Arguments pass through in the same order as Cache.createRelation; only the parameter names
     * differ.
     */
    public long createRelation(long trid, long c1, long c2, long mirId, long mRid, byte sp, boolean hz) throws CacheException
    {
        return instance.createRelation(trid, c1, c2, mirId, mRid, sp, hz);
    }

    public long startTransaction() throws CacheException
    {
        return instance.startTransaction();
    }

    public void commitTransaction(long trid) throws CacheException
    {
        instance.commitTransaction(trid);
    }

    /**
     * Frees the Cache first. If that throws, instanceOut stays set and later calls still forward
     * to instance.
     */
    public static void free() throws CacheException
    {
        Cache.free();
        instanceOut = null;
    }

    public long getInitialInforesourceId() throws CacheException
    {
        return instance.getInitialInforesourceId();
    }

    public long getInitialInforesourceRootId() throws CacheException
    {
        return instance.getInitialInforesourceRootId();
    }

    public void deleteObject(long trid, long id) throws CacheException
    {
        instance.deleteObject(trid, id);
    }

    public void deleteInforesource(long trid, long inforesourceId) throws CacheException
    {
        instance.deleteInforesource(trid, inforesourceId);
    }

    public void deleteConcept(long trid, long conceptId) throws CacheException
    {
        instance.deleteConcept(trid, conceptId);
    }

    public void deleteRelation(long trid, long relationId) throws CacheException
    {
        instance.deleteRelation(trid, relationId);
    }

    public void setConceptComment(long trid, long cid, String c) throws CacheException
    {
        instance.setConceptComment(trid, cid, c);
    }

    public void setConceptName(long trid, long cid, String n) throws CacheException
    {
        instance.setConceptName(trid, cid, n);
    }

    public void checkType(long trid, long irid, byte type) throws CacheException
    {
        instance.checkType(trid, irid, type);
    }

    public String getConceptComment(long trid, long cid) throws CacheException
    {
        return instance.getConceptComment(trid, cid);
    }

    public Object getConceptName(long trid, long cid) throws CacheException
    {
        return instance.getConceptName(trid, cid);
    }
}

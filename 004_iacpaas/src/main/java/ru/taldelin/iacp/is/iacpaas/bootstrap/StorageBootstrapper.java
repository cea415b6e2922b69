/*
 * Brings the platform up to the storage level. After the cache stage, it installs a storage facet
 * and a local transaction facet into the shared toolbox singleton, and in testing mode adds two
 * concepts and their relations to the initial inforesource. bootstrap builds StorageOptions from
 * the arguments and hands them to internalBootstrap, which subclass bootstrappers also call with
 * their own options; unBootstrap simply delegates to the cache stage.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.StorageFacetImpl;
import ru.taldelin.iacp.is.iacpaas.transaction.LocalTransactionFacet;

public abstract class StorageBootstrapper extends CacheBootstrapper {
    public static void bootstrap(final String toolname, final String[] args)
            throws StorageException {
        internalBootstrap(new StorageOptions(toolname, args));
    }

    protected static void internalBootstrap(
            final StorageOptions options) throws
            StorageException {
        // The cache stage runs before the facets are set and before extendIDEALanguage reads from
        // Cache.
        CacheBootstrapper.internalBootstrap(options);

        // Факторка
        IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();
        tb.setStorageFacet(new StorageFacetImpl());
        tb.setTransactionFacet(new LocalTransactionFacet());

        // Расширение языка только в режиме тестирования
        if (options.isTesting) {
            extendIDEALanguage();
        }
    }

    public static void unBootstrap() throws StorageException {
        CacheBootstrapper.unBootstrap();
    }

    /**
     * All writes share one transaction. ridAlt, the first relation, joining the initial axiom and
     * the alternative concept, must be created first because every later relation passes it as a
     * parameter. The remaining relations link the axiom to the set concept and link the two
     * concepts to themselves and to each other. Commit happens only for a non-zero transaction id.
     * A CacheException from any step rolls the transaction back and is not rethrown, so bootstrap
     * goes on without the extension.
     */
    private static void extendIDEALanguage() throws StorageException {
        Cache cache = Cache.getInstance();
        long initialInforesourceId = cache.getInitialInforesourceId();
        long initialInforesourceAxiomId = cache
                .getInitialInforesourceAxiomId();
        long trid = cache.startTransaction();
        try {
            final long cidSet = cache.createConcept(trid,
                    initialInforesourceId, (byte) 1)
                    ;
            cache.setConceptName(trid, cidSet,
                    "описать элемент кортежа");
            final long cidAlt = cache.createConcept(trid,
                    initialInforesourceId, (byte) 1)
                    ;
            cache.setConceptName(trid, cidAlt, "описать вариант альтернативы");
            final long ridAlt = cache.createRelation(trid,
                    initialInforesourceAxiomId, cidAlt,
                    initialInforesourceId, 0L,
                    (byte) 7);
            cache.createRelation(trid,
                    initialInforesourceAxiomId, cidSet,
                    initialInforesourceId, ridAlt,
                    (byte) 4);

            cache.createRelation(trid,
                    cidSet, cidSet,
                    initialInforesourceId, ridAlt,
                    (byte) 4);
            cache.createRelation(trid,
                    cidAlt, cidAlt,
                    initialInforesourceId, ridAlt,
                    (byte) 7);
            cache.createRelation(trid,
                    cidSet, cidAlt,
                    initialInforesourceId, ridAlt,
                    (byte) 7);
            cache.createRelation(trid,
                    cidAlt, cidSet,
                    initialInforesourceId, ridAlt,
                    (byte) 4);

            if(trid != 0L)
            cache.commitTransaction(trid);
        } catch (final CacheException ex) {
            cache.rollbackTransaction(trid);
        }

    }
}

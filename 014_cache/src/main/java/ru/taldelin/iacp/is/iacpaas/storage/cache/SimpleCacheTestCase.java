/*
 * Opens the cache directly through the Cache singleton to check its directory on disk and that
 * created inforesources survive Cache.free() followed by a fresh getInstance. Every getInstance is
 * paired with Cache.free() in a finally block, and every startTransaction with commitTransaction,
 * so each later opening starts after the earlier instance has been released.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class SimpleCacheTestCase extends CacheTestHelper {
    /**
     * simple cache creating/freeing
     * @throws StorageException
     */
    public void testSimple() throws StorageException {
        Cache cache = null;
        try {
            cache = Cache.getInstance(CACHE_FILE.getPath());
            assertNotNull(cache);

            assertTrue(CACHE_FILE.exists());
            assertTrue(CACHE_FILE.isDirectory());

        } finally {
            // free() is only called once getInstance has returned, so a failed opening does not
            // try to release an instance it never got.
            if (cache != null) {
                Cache.free();
            }
        }

        // The cache directory must remain after the instance is freed.
        assertTrue(CACHE_FILE.exists());
        assertTrue(CACHE_FILE.isDirectory());
    }

    /**
     * simple cache writing (inforesources with no inforesource roots)
     * @throws StorageException
     */
    public void testSomeWritingToCache() throws StorageException {
        Cache cache = null;
        // Slot 0 holds the initial inforesource id, so with three new inforesources the cache is
        // expected to list four ids.
        long inforesourceIds[] = new long[4]; // 1st is always initial inforesource id
        try {
            cache = Cache.getInstance(CACHE_FILE.getPath());

            long trid = cache.startTransaction();
            try {
                long iid = cache.getInitialInforesourceId();
                long iiaid = cache.getInitialInforesourceRootId();
                inforesourceIds[0] = iid;

                inforesourceIds[1] = cache.createInforesource(trid, iid, iiaid);
                inforesourceIds[2] = cache.createInforesource(trid, iid, iiaid);
                inforesourceIds[3] = cache.createInforesource(trid, iid, iiaid);

                cache.markPersistent(trid, inforesourceIds[1]);
                cache.markPersistent(trid, inforesourceIds[2]);
                cache.markPersistent(trid, inforesourceIds[3]);

                assertEquals(4, cache.getInforesourcesIds(trid).length);
            } finally {
                cache.commitTransaction(trid);
            }
        } finally {
            if (cache != null) {
                Cache.free();
            }
        }
        // Reopening after free() is what tests persistence: the same four ids must come back,
        // compared by assertArrayIdsEquals.
        try {
            cache = Cache.getInstance(CACHE_FILE.getPath());
            long trid = cache.startTransaction();
            try {
                assertArrayIdsEquals(inforesourceIds, cache.getInforesourcesIds(trid));
                // The root concept of the initial inforesource must carry a fixed name; the Object
                // cast selects String.valueOf(Object).
                assertEquals("\u042f\u0437\u044b\u043a \u0418\u0420\u0423\u041e",
                        String.valueOf((Object) cache.getConceptName(trid, cache.getRootId(trid, inforesourceIds[0]))));
            } finally {
                cache.commitTransaction(trid);
            }
        } finally {
            if (cache != null) {
                Cache.free();
            }
        }
    }

}

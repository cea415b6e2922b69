/*
 * Creates many inforesources, or many named concepts in one inforesource, to probe how many memory
 * mappings the cache can take. Both tests do all their work in create() and leave check() empty.
 * They print counts with System.out and assert nothing about them.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Random;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class VmMaxMapCountTestCase extends CacheTestHelper {
    /**
     * Number of inforesources to create
     */
    private final int MAX_IR_COUNT = 10;

    /**
     * Number of concept names to create
     */
    private final int MAX_STR_COUNT = 65;
    /**
     * test cout mem-mapped IRs before kernel not allow continue allocating
     * @throws StorageException
     */
    public void testByIrsAmount() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                // tIrId keeps only the last created id, which is printed after the loop; it stays
                // 0 if MAX_IR_COUNT is 0.
                long tIrId = 0;
                // A parent inforesource and its root concept are made first and passed as the
                // parent and root of each of the ten children.
                long mIrId = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                long mRootId = cache.createConcept(trid, mIrId, (byte) 0);
                for (int i = 0; i < MAX_IR_COUNT; i++) {
                    tIrId = cache.createInforesource(1, mIrId, mRootId);
                }
                System.out.println("Last IrId = "+tIrId);
                int fileCount = 0;
                // fileCount takes every inforesource id the cache lists, not only the ones created
                // in this loop.
                System.out.println("Total Ir count = " + (fileCount = cache.getInforesourcesIds(trid).length));
                System.out.println("Total mem-mapping is over " + (fileCount * 7));
            }

            @Override
            protected void check() throws CacheException {
            }
        });
    }

    /**
     * test cout mem-mapped strings before Kernel not allow continue allocating mem
     * @throws StorageException
     */
    public void testByVarContentsAmount() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            @Override
            protected void create() throws CacheException {
                long mIrId = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                for (int i = 0; i < MAX_STR_COUNT; i++) {
                    long cId = cache.createConcept(1, mIrId, (byte) 1);
                    // String.valueOf(new Random()) gives the Random object's default toString,
                    // class name plus hash code, so names usually differ between concepts.
                    cache.setConceptName(1, cId, String.valueOf(new Random()));
                }
                // Only the count is printed; nothing compares it with MAX_STR_COUNT.
                System.out.println("Total Ir concepts count = "+cache.getInforesourceConceptsIds(trid, mIrId).length);
            }

            @Override
            protected void check() throws CacheException {

            }
        });
    }
}

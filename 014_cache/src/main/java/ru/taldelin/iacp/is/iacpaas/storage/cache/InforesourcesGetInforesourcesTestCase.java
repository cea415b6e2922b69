/*
 * Checks the list of inforesource ids after three creations, and that listing fails for a wrong
 * transaction. The first test records the initial id and three new ids in creation order, then
 * expects the cache to return exactly that array. The second test calls getInforesourcesIds with
 * trid + 1L and expects StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Arrays;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InforesourcesGetInforesourcesTestCase extends CacheTestHelper
{

    public void testInforesourcesAmountAfterCreation() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            // Four slots: the initial inforesource plus the three created in the create step.
            long[] inforesourcesIds = new long[4];

            @Override
            protected void create() throws StorageException
            {
                inforesourcesIds[0] = cache.getInitialInforesourceId();
                inforesourcesIds[1] = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId()); //information resource 1
                cache.markPersistent(trid, inforesourcesIds[1]);
                inforesourcesIds[2] = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId()); //information resource 2
                cache.markPersistent(trid, inforesourcesIds[2]);
                inforesourcesIds[3] = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId()); //information resource 3
                cache.markPersistent(trid, inforesourcesIds[3]);
            }

            @Override
            protected void check() throws StorageException
            {
                TestCase.assertEquals(4, cache.getInforesourcesIds(trid).length);
                // Arrays.equals compares element by element, so the cache must keep the initial id
                // first and the rest in creation order.
                TestCase.assertTrue(Arrays.equals(inforesourcesIds, cache.getInforesourcesIds(trid)));
            }
        });
    }

    public void testGetInforesourcesErrorTransaction() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            @Override
            protected void create()
            {
                try {
                    // Reaching the next line means no exception was thrown for the foreign
                    // transaction id, and the test then fails.
                    cache.getInforesourcesIds(trid + 1L);
                    TestCase.fail("Нельзя использовать неправильую транзакцию при получении инфоресурсов!");
                } catch (StorageException e) {
                    /* ok */
                }
            }

            @Override
            protected void check()
            {

            }
        });
    }
}

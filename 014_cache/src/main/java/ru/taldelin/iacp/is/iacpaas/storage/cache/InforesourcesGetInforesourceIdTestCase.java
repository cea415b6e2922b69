/*
 * Checks that concepts and inforesources map back to the inforesource that owns them and to its
 * meta inforesource. The first test builds a chain: inforesource1 under the initial one, a concept
 * in it, then inforesource2 with inforesource1 and that concept as its meta and root arguments.
 * The same asserts run in the create step and again in the check step. The second test requires
 * getRootId to throw CacheException when given a transaction id other than the current one.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InforesourcesGetInforesourceIdTestCase extends CacheTestHelper
{

    public void testGetInforesourceId() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            // These fields carry the ids from the create step to the check step of the same
            // anonymous object.
            long inforesource1, inforesource2, rootid1, rtid2;

            @Override
            protected void create() throws CacheException
            {
                inforesource1 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesource1);

                rootid1 = cache.createConcept(trid, inforesource1, (byte) 0);

                // Passing inforesource1 as the meta argument is what makes getMetaInforesourceId
                // return inforesource1 below.
                inforesource2 = cache.createInforesource(trid, inforesource1, rootid1);
                cache.markPersistent(trid, inforesource2);

                rtid2 = cache.createConcept(trid, inforesource2, (byte) 0);

                // getInforesourceId takes only a concept id and no transaction, and it must still
                // resolve each concept to the inforesource it was created in.
                TestCase.assertEquals(inforesource1, cache.getInforesourceId(rootid1));
                TestCase.assertEquals(inforesource2, cache.getInforesourceId(rtid2));
                TestCase.assertEquals(inforesource1, cache.getMetaInforesourceId(trid, inforesource2));
            }

            @Override
            protected void check() throws CacheException
            {
                TestCase.assertEquals(inforesource1, cache.getInforesourceId(rootid1));
                TestCase.assertEquals(inforesource2, cache.getInforesourceId(rtid2));
                TestCase.assertEquals(inforesource1, cache.getMetaInforesourceId(trid, inforesource2));

            }

        });
    }

    public void testGetInforesourceNameWithWrongTransaction() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            @Override
            protected void create() throws CacheException
            {
                requireInforesourceWithRoot();
                try {
                    // trid + 1L differs from the current transaction, so this lookup must fail
                    // with CacheException even though irid is used as given.
                    cache.getRootId(trid + 1L, irid);
                    TestCase.fail("Нельзя получить идентификатор инфоресурса при неправильной транзакции");
                } catch (CacheException e) {
                    /* ok */
                }
            }

            @Override
            protected void check()
            {
                try {
                    // The same wrong-transaction lookup is repeated in the check step, so the
                    // failure must not depend on the step.
                    cache.getRootId(trid + 1L, irid);
                    TestCase.fail("Нельзя получить идентификатор инфоресурса при неправильной транзакции");
                } catch (CacheException e) {
                    /* ok */
                }
            }
        });
    }
}

/*
 * Checks how creating and deleting inforesources changes the list of inforesource ids. Each test
 * passes the cache a create step and a check step, and the check step repeats or extends the
 * asserts of the create step. The id list always includes the initial inforesource, so the
 * expected counts are one more than the number created and not deleted. The last test expects a
 * StorageException for a transaction id other than the current one.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Arrays;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InforesourcesCreateInforesourceTestCase extends CacheTestHelper
{
    public void testSingleInforesourceCreation() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            // Slot 0 holds the initial inforesource id, so the array can be compared with the
            // whole list the cache returns.
            long[] inforesourcesIds = new long[2];

            @Override
            protected void create() throws StorageException
            {
                inforesourcesIds[0] = cache.getInitialInforesourceId();

                inforesourcesIds[1] = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[1]);

		        TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
            }

            @Override
            protected void check() throws StorageException
            {
		        TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
		        // Arrays.equals also checks order, so the cache must list the initial inforesource
		        // first and the new one after it.
		        TestCase.assertTrue(Arrays.equals(inforesourcesIds, cache.getInforesourcesIds(trid)));
            }
        });
    }

    public void testDoubleInforesourceCreation() throws StorageException
    {
        createAndCheck(new CreateAndCheck() {
            long[] inforesourcesIds = new long[3];

            @Override
            protected void create() throws StorageException
            {
                inforesourcesIds[0] = cache.getInitialInforesourceId();

                inforesourcesIds[1] = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[1]);
                inforesourcesIds[2] = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[2]);

                TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
            }

            @Override
            protected void check() throws StorageException
            {
                TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
                // The expected order is the initial id, then the first created, then the second,
                // so ids are listed in creation order.
                TestCase.assertTrue(Arrays.equals(inforesourcesIds, cache.getInforesourcesIds(trid)));
            }
        });
    }

    /**
     * Gives two of three inforesources the same root name and expects both to keep it, so names
     * are not required to be unique.
     */
    public void testUniqueInforesourceNaming() throws StorageException
    {
        createAndCheck(new CreateAndCheck() {
            long irid1, irid2, irid3;

            @Override
            protected void create() throws StorageException
            {
                irid1 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid1);
                // The first concept created in an inforesource is then read back through
                // getRootId, so this test expects it to become the root.
                cache.setConceptName(trid, cache.createConcept(trid, irid1, (byte) 0), "Inforesource A");
                irid2 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid2);
                cache.setConceptName(trid, cache.createConcept(trid, irid2, (byte) 0), "Inforesource B");
                irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid3);
                cache.setConceptName(trid, cache.createConcept(trid, irid3, (byte) 0), "Inforesource A");
            }

            @Override
            protected void check() throws StorageException
            {
                // The count is 4: the initial inforesource plus irid1, irid2 and irid3.
                TestCase.assertEquals(4, cache.getInforesourcesIds(trid).length);
                // The cast to Object selects String.valueOf(Object), which turns a null name into
                // the text "null" and never throws.
                TestCase.assertEquals("Inforesource A", String.valueOf((Object) cache.getConceptName(trid, cache.getRootId(trid, irid1))));
                TestCase.assertEquals("Inforesource B", String.valueOf((Object) cache.getConceptName(trid, cache.getRootId(trid, irid2))));
                TestCase.assertEquals("Inforesource A", String.valueOf((Object) cache.getConceptName(trid, cache.getRootId(trid, irid3))));
            }
        });
    }

    /**
     * Creates and deletes an inforesource twice through deleteObject, then expects only the
     * initial inforesource to remain.
     */
    public void testCreateInforesourceDeleteAndCreateWithSameName() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            @Override
            protected void create() throws StorageException
            {
                irid = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid);

                // Deleting right after markPersistent must remove the inforesource from the id
                // list before the next one is created.
                cache.deleteObject(trid, irid);

                irid = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid);

                cache.deleteObject(trid, irid);
            }

            @Override
            protected void check() throws StorageException
            {
                // irid still holds the id of the second deleted inforesource, which must no longer
                // exist under either lookup.
                TestCase.assertFalse(cache.exists(trid, irid));
                TestCase.assertFalse(cache.existsInforesource(trid, irid));

                TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);

                // This inforesource is never marked persistent, yet both exists and
                // existsInforesource must report it until it is deleted.
                irid = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());

                TestCase.assertTrue(cache.exists(trid, irid));
                TestCase.assertTrue(cache.existsInforesource(trid, irid));

                cache.deleteObject(trid, irid);

                TestCase.assertFalse(cache.exists(trid, irid));
                TestCase.assertFalse(cache.existsInforesource(trid, irid));
            }
        });
    }

    /**
     * The same create, delete and recreate sequence as the previous test, but with
     * deleteInforesource instead of deleteObject.
     */
    public void testCreateInforesourceDeleteAndCreateWithSameName2() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            @Override
            protected void create() throws StorageException
            {
                irid = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid);

                cache.deleteInforesource(trid, irid);

                irid = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, irid);

                cache.deleteInforesource(trid, irid);
            }

            @Override
            protected void check() throws StorageException
            {
                TestCase.assertFalse(cache.exists(trid, irid));
                TestCase.assertFalse(cache.existsInforesource(trid, irid));

                // After two create and delete rounds only the initial inforesource remains, so the
                // count is 1.
                TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);

                irid = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());

                TestCase.assertTrue(cache.exists(trid, irid));
                TestCase.assertTrue(cache.existsInforesource(trid, irid));

                cache.deleteInforesource(trid, irid);

                TestCase.assertFalse(cache.exists(trid, irid));
                TestCase.assertFalse(cache.existsInforesource(trid, irid));
            }
        });
    }

    /**
     * Uses trid + 1L as a transaction id that is not the current one and requires
     * createInforesource to throw StorageException.
     */
    public void testCreateInforesourceErrorTransaction() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            @Override
            protected void create()
            {
                try {
                    cache.createInforesource(trid + 1L, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                    TestCase.fail("Нельзя использовать неправильую транзакцию");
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

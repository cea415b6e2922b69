/*
 * Checks the read and write user lists of a new inforesource. The create step expects both lists
 * to be empty, then adds one read user. The check step expects one read user and still no write
 * users, so adding a read user must not touch the write list.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InforesourcesUsersTestCase extends CacheTestHelper
{
    public void testInforesourceAddUser() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            long[] inforesourcesIds = new long[2];

            @Override
            protected void create() throws StorageException
            {
                inforesourcesIds[0] = cache.getInitialInforesourceId();

                inforesourcesIds[1] = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[1]);

		        TestCase.assertEquals(0, cache.getInforesourceReadUserIds(trid, inforesourcesIds[1]).length);
		        TestCase.assertEquals(0, cache.getInforesourceWriteUserIds(trid, inforesourcesIds[1]).length);

		        // The user id 1L is only an argument here; the check step counts entries and does
		        // not compare ids.
		        cache.addInforesourceReadUserId(trid, inforesourcesIds[1], 1L);
            }

            @Override
            protected void check() throws StorageException
            {
		        // Exactly one read entry after a single add, while the write list stays at length
		        // 0.
		        TestCase.assertEquals(1, cache.getInforesourceReadUserIds(trid, inforesourcesIds[1]).length);
		        TestCase.assertEquals(0, cache.getInforesourceWriteUserIds(trid, inforesourcesIds[1]).length);
            }
        });
    }
}

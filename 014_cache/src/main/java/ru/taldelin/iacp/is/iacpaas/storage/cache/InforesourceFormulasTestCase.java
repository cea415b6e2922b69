/*
 * Checks that a formulas link between two inforesources is stored in both directions and removed
 * in both directions. The create step makes two inforesources under the initial one, marks each
 * persistent and links the first to the second. The check step reads the link from each end, then
 * removes it from one end. Both steps use the ids field of the same anonymous CreateAndCheck, so
 * check relies on create having filled it.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InforesourceFormulasTestCase extends CacheTestHelper
{
    public void testSingleInforesourceCreation() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            long[] inforesourcesIds = new long[3];

            @Override
            protected void create() throws StorageException
            {
                inforesourcesIds[0] = cache.getInitialInforesourceId();

                inforesourcesIds[1] = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[1]);

                inforesourcesIds[2] = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[2]);


		        // The expected count is 3: the initial inforesource plus the two just created.
		        TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);

		        // Only one direction is set here, yet the check step expects the reverse lookup to
		        // return the first id too.
		        cache.setInforesourceFormulasIrId(trid, inforesourcesIds[1], inforesourcesIds[2]);
            }

            @Override
            protected void check() throws StorageException
            {
		        TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);

		        TestCase.assertEquals(inforesourcesIds[2], cache.getInforesourceFormulasIrId(trid, inforesourcesIds[1]));
		        TestCase.assertEquals(inforesourcesIds[1], cache.getInforesourceFormulasIrId(trid, inforesourcesIds[2]));

		        // Removing from the first end alone must clear both ends, and 0L is what the
		        // getter returns when no link is set.
		        cache.removeInforesourceFormulasIrId(trid, inforesourcesIds[1]);
		        TestCase.assertEquals(0L, cache.getInforesourceFormulasIrId(trid, inforesourcesIds[1]));
		        TestCase.assertEquals(0L, cache.getInforesourceFormulasIrId(trid, inforesourcesIds[2]));
            }
        });
    }

}
